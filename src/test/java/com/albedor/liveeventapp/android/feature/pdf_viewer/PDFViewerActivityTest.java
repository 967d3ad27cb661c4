/*
 * Checks PDFViewerActivity's download, caching and external fallback, with BackendServer serving
 * the files. Each open goes through the web app's openPDF command on a plain host activity, and
 * the intent that command starts is used to build the viewer. A fresh download is shown and saved,
 * together with its time in the "prefs-pdfs" preferences; a reopen within a minute shows the saved
 * copy, and an older time causes a new download. A failed download, a saved file that has gone
 * missing, or a name with a parent path all hand the backend URL to an external PDF viewer, and a
 * toast is shown when no app can take it.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.web_app.commander.Commander;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {

    /**
     * ISO_8859_1 turns each character into exactly one byte; the two documents differ only in
     * their number of page objects, so the shown page count tells which one was loaded.
     */
    private static final byte[] ONE_PAGE = "%PDF-1.4 << /Type /Page >> %%EOF".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] TWO_PAGES = "%PDF-1.4 << /Type /Page >> << /Type /Page >> %%EOF".getBytes(StandardCharsets.ISO_8859_1);

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
    }

    @Before
    public void setUp() {
        BackendServer.start().reset();
    }

    @Test
    public void firstOpenDownloadsShowsAndStoresTheTimeAgainWithinAMinuteShowsTheStoredFileAfterItDownloadsAgain() throws Exception {
        BackendServer.start().putFile("guide.pdf", ONE_PAGE);
        long before = System.currentTimeMillis();
        PDFViewerActivity first = open("guide.pdf");
        assertEquals("guide", first.getTitle().toString());
        waitForPages(first, 1);
        File stored = new File(PDFDownloader.getStorageDirectory(first), PDFDownloader.PDFS_DIR + "/guide.pdf");
        assertArrayEquals(ONE_PAGE, Files.readAllBytes(stored.toPath()));
        SharedPreferences times = first.getSharedPreferences("prefs-pdfs", Context.MODE_PRIVATE);
        assertTrue(times.getLong("pdf_guide.pdf", -1) >= before);

        BackendServer.start().putFile("guide.pdf", TWO_PAGES);
        // The backend now serves two pages, yet the reopen within a minute shows one page straight
        // after setup, without any waiting, so it comes from the saved file.
        assertEquals(1, ((PDFView) open("guide.pdf").findViewById(R.id.pdfview)).getPageCount());

        // Setting the stored time to 60001 ms in the past makes it more than a minute old.
        times.edit().putLong("pdf_guide.pdf", System.currentTimeMillis() - 60001).commit();
        assertTrue(new PDFFileStorageManager(first).shouldDownloadPdf("guide.pdf"));
        // The check that answers true also deletes the saved file.
        assertFalse(stored.exists());
        // The stale time is written again so that the viewer's own check, on the open below, also
        // finds it stale, whatever the direct check above left in the preferences.
        times.edit().putLong("pdf_guide.pdf", System.currentTimeMillis() - 60001).commit();
        waitForPages(open("guide.pdf"), 2);
        assertArrayEquals(TWO_PAGES, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void aFailedDownloadAMissingStoredFileOrAnEscapingNameOpensTheUrlInAnExternalPdfApp() throws Exception {
        // missing.pdf is not on the backend; it is opened twice, so the first failure must not
        // change how the second open behaves.
        assertOpensExternally(open("missing.pdf"), "missing.pdf");
        assertOpensExternally(open("missing.pdf"), "missing.pdf");

        BackendServer.start().putFile("map.pdf", ONE_PAGE);
        PDFViewerActivity first = open("map.pdf");
        waitForPages(first, 1);
        // Deleting the saved copy while its time is still fresh makes the next open look for a
        // file that is gone.
        assertTrue(new File(PDFDownloader.getStorageDirectory(first), PDFDownloader.PDFS_DIR + "/map.pdf").delete());
        assertOpensExternally(open("map.pdf"), "map.pdf");

        BackendServer.start().putFile("x.pdf", ONE_PAGE);
        // The name tries to step out of the PDF directory; the URL still uses only the last path
        // segment, x.pdf, so the external intent points at the backend's x.pdf.
        assertOpensExternally(open("../x.pdf"), "x.pdf");
        assertOpensExternally(open("../x.pdf"), "x.pdf");

        // With activity checking on, starting an intent that no installed app resolves fails,
        // which makes the viewer show its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open("../x.pdf");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Application available to view pdf", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the name as the web app's openPDF command does, with the backend's file of that name as URL. */
    private static PDFViewerActivity open(String name) {
        // A plain activity hosts the Commander, so the openPDF command's start intent can be read
        // from its shadow and used to build the viewer.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new Commander(page, "leaapp://command", "leaapp://command", null).executeCommand("leaapp://command?commandName=openPDF&name="
                + Uri.encode(name) + "&url=" + Uri.encode(fileUrl(new File(name).getName())));
        return Robolectric.buildActivity(PDFViewerActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    private static String fileUrl(String name) {
        return BackendServer.start().getBaseUrl() + "/files/" + name;
    }

    /**
     * Polls up to 200 times, 25 ms apart, for about five seconds in all, idling the main looper
     * each time so posted results reach the PDFView; then asserts the final count.
     */
    private static void waitForPages(PDFViewerActivity activity, int pages) throws InterruptedException {
        PDFView pdfView = (PDFView) activity.findViewById(R.id.pdfview);
        for (int i = 0; i < 200 && pdfView.getPageCount() != pages; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(pages, pdfView.getPageCount());
    }

    /**
     * Uses the same five-second polling, with peek so the intent stays queued, then takes it and
     * checks that it is a view of the backend URL with the PDF MIME type.
     */
    private static void assertOpensExternally(PDFViewerActivity activity, String name) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(fileUrl(name), external.getDataString());
        assertEquals("application/pdf", external.getType());
    }
}
