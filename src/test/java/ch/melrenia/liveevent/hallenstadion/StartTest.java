/*
 * Runs a Robolectric test of the tenant app's first start against BackendServer. The class hook
 * points the app's configuration at the server once. setUp resets the server and registers the
 * guest account before each test. The test checks that the tenant App class is the running
 * application and that its login URL targets the server. It then pages through the intro from the
 * favourites page to the login page, logs in, and builds HomeActivity from the intent that login
 * starts. shownPage finds the visible intro page by matching each fragment's adapter position
 * against the pager's current item.
 */
package ch.melrenia.liveevent.hallenstadion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.intro.FavoriteIntroFragment;
import com.albedor.liveeventapp.android.feature.intro.IntroActivity;
import com.albedor.liveeventapp.android.feature.intro.LoginIntroFragment;
import com.typesafe.config.Config;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void pointAppAtBackend() {
        // Runs once for the class, before any setUp and before any activity is built, so the app's
        // configuration already targets the server when LeaApp reads it.
        BackendServer.start().pointAppAtMe();
    }

    @Before
    public void setUp() {
        // The reset comes first, then the account the test logs in with is added.
        BackendServer.start().reset();
        BackendServer.start().addUser("guest", "secret");
    }

    @Test
    public void theIntroShowsItsFirstPageAndItsLastNextOpensHomeOnArtists() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(RuntimeEnvironment.getApplication(), LeaApp.getInstance());
        Config config = LeaApp.getInstance().getConfig();
        assertEquals("hallenstadion", config.getString("tenantId"));
        // This only holds if pointAppAtMe has reached the configuration the app reads.
        assertTrue(config.getString("leaLogin.loginUrl").startsWith(BackendServer.start().getBaseUrl()));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        assertTrue(shownPage(intro, pager) instanceof FavoriteIntroFragment);
        // The gotIt button moves the pager from the favourites page to the login page.
        intro.findViewById(R.id.gotIt).performClick();
        Fragment login = shownPage(intro, pager);
        assertTrue(login instanceof LoginIntroFragment);

        ((EditText) login.getView().findViewById(R.id.loginUsername)).setText("guest");
        ((EditText) login.getView().findViewById(R.id.loginPassword)).setText("secret");
        login.getView().findViewById(R.id.loginButton).performClick();
        // The login completes off the main thread. The loop polls up to 200 times, every 25 ms
        // (about 5 s), and idles the main looper each round so that posted callbacks run. peek
        // leaves the intent queued for getNextStartedActivity below.
        for (int i = 0; i < 200 && shadowOf(intro).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is passed to a new HomeActivity, so its extras decide which item home
        // opens on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("artists", home.getSelectedItemName());
        assertEquals("Artists", home.getTitle().toString());
    }

    /**
     * The intro page at the pager's current position.
     */
    private static Fragment shownPage(IntroActivity intro, ViewPager pager) {
        for (Fragment page : intro.getFragmentManager().getFragments()) {
            // getItemPosition gives the adapter position the pager holds for this fragment. The
            // first fragment at the current item wins, and null is returned when none matches.
            if (pager.getAdapter().getItemPosition(page) == pager.getCurrentItem()) {
                return page;
            }
        }
        return null;
    }
}
