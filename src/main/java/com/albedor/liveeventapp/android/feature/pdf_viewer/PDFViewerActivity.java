/*
 * Shows a PDF named by the pdf-name and pdf-url extras. PDFFileStorageManager chooses between the
 * cached copy and a new download, and downloads run in PDFDownloader, which reports back to this
 * activity from a worker thread. Success loads the file into the PDFView with a minimap and
 * swiping. Failure, or a cached record whose file is missing or outside the pdfs folder, hands the
 * URL to another app instead.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.joanzapata.pdfview.PDFView;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.ToolbarActivity;

import java.io.File;
import java.io.IOException;

public class PDFViewerActivity extends ToolbarActivity implements PDFDownloader.DownloadFinishedListener {

    private PDFView pdfView;
    public static final String PDF_NAME = "pdf-name";
    public static final String PDF_URL = "pdf-url";

    // receive A download finished callback.

    @Override
    public void onDownloadFinished(final String filePath) {

        // display pdf document.
        runOnUiThread(new Runnable() {
            // Posted to the UI thread because the downloader reports from its worker thread, and
            // views may only be changed there.
            @Override
            public void run() {
                File file = new File(filePath);
                pdfView.fromFile(file).showMinimap(true).enableSwipe(true).load();
                showProgressBar(false);
            }
        });
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.pdf_viewer_activity);
    }

    @Override
    public void onDownloadFailed(Throwable t) {

        showProgressBar(false);
        showPdfInExternalBrowser();
    }

    private void showPdfInExternalBrowser() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Passes the remote URL with the application/pdf type, so any installed app that
                // views PDFs can open it.
                intent.setDataAndType(Uri.parse(getIntent().getExtras().getString(PDF_URL)), "application/pdf");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(PDFViewerActivity.this, "No Application available to view pdf", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        pdfView = (PDFView) findViewById (R.id.pdfview);

        final String filename = getIntent().getExtras().getString(PDF_NAME);
        final String url = getIntent().getExtras().getString(PDF_URL);
        final PDFFileStorageManager storageManager = new PDFFileStorageManager(this);
        // false means a record younger than one minute exists, so the file is expected on disk.
        if (!storageManager.shouldDownloadPdf(filename)) {    // check if exists in local storage

            // LOAD PDF FROM LOCAL STORAGE
            String storageDir = PDFDownloader.getStorageDirectory(this);
            String fullPathFilename = storageDir + "/" + PDFDownloader.PDFS_DIR + "/" + filename;
            File file = new File(fullPathFilename);
            // Checks containment as well as existence because the name comes from the intent. A
            // failed check falls back to the external viewer.
            if (isInsideFolder(new File(storageDir, PDFDownloader.PDFS_DIR), file) && file.exists()) {
                pdfView.fromFile(file).showMinimap(true).enableSwipe(true).load();
            } else {    // open with external app
                showPdfInExternalBrowser();
            }

        } else {
            // DOWNLOAD PDF
            showProgressBar(true);
            // The activity serves as both listener and Context. The download runs asynchronously,
            // so this returns before the file exists.
            final PDFDownloader pdfDownloader = new PDFDownloader(this, this);
            // The timestamp below is written right after the download starts, not on success. If
            // the download fails within the minute, the next open finds the record but not the
            // file (the downloader deletes it on failure), so it uses the external viewer.
            pdfDownloader.storeAndDownloadFile(filename, url);

            // Store in shared preferences filename and timestamp
            storageManager.storePdfFile(filename);
        }
        // replace drops every .pdf occurrence, so report.pdf gives the title report.
        setTitle(filename.replace(".pdf", ""));
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            // Same containment rule as in PDFFileStorageManager: the separator stops a sibling
            // such as pdfs2 from matching, and an IOException counts as outside.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
