/*
 * Checks the intro pager's page flow and where it leads. Without a logged-in user, the login
 * page's createAccount button inserts a registration page, which goes away once the user moves
 * back to the login page; filling it in and registering logs the new user in and opens home. With
 * a user already logged in, the pager has a single page with no route to login. start() sets the
 * intro and pager fields that shown() and assertOpensHomeOnArtists read, so it must run first in
 * each test.
 */
package com.albedor.liveeventapp.android.feature.intro;

import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private IntroActivity intro;
    private ViewPager pager;

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
    }

    @Test
    public void createAccountInsertsRegistrationWhichGoesWhenLeftAndRegisters() throws Exception {
        BackendServer.start().reset();
        start();
        shown().getView().findViewById(R.id.skipToLoginFragment).performClick();
        assertTrue(shown() instanceof LoginIntroFragment);

        shown().getView().findViewById(R.id.createAccount).performClick();
        // Creating an account adds a third page to the adapter and moves the pager onto it.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shown() instanceof RegistrationIntroFragment);
        // Item 1 is the login page; leaving the registration page removes it, so the count drops
        // back to two.
        pager.setCurrentItem(1);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(shown() instanceof LoginIntroFragment);

        // The registration page has to be inserted again before its fields can be filled.
        shown().getView().findViewById(R.id.createAccount).performClick();
        View page = shown().getView();
        ((EditText) page.findViewById(R.id.registerUsername)).setText("newcomer");
        ((EditText) page.findViewById(R.id.registerPassword)).setText("pw");
        ((EditText) page.findViewById(R.id.registerEmail)).setText("n@example.org");
        page.findViewById(R.id.registerButton).performClick();
        // peekNextStartedActivity leaves the intent queued, so assertOpensHomeOnArtists can still
        // take it with getNextStartedActivity.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertOpensHomeOnArtists();
        assertEquals("newcomer", LeaApp.getInstance().getAccountManager().getInfoForLoggedUser().getUsername());
    }

    @Test
    public void loggedInUserSeesNoLoginPage() {
        LeaApp.getInstance().getAccountManager().logIn("U9", "fan");
        start();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, shown().getView().findViewById(R.id.skipToLoginFragment).getVisibility());
        shown().getView().findViewById(R.id.skipToArtist).performClick();
        assertOpensHomeOnArtists();
    }

    private void start() {
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        pager = (ViewPager) intro.findViewById(R.id.view_pager);
    }

    /**
     * Returns the fragment whose adapter position equals the pager's current item, or null when
     * none of the fragment manager's fragments matches.
     */
    private Fragment shown() {
        for (Fragment page : intro.getFragmentManager().getFragments()) {
            if (pager.getAdapter().getItemPosition(page) == pager.getCurrentItem()) {
                return page;
            }
        }
        return null;
    }

    /**
     * Takes the next started intent off the queue and checks that it opens HomeActivity with the
     * "artists" drawer element.
     */
    private void assertOpensHomeOnArtists() {
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("artists", next.getStringExtra("DRAWER_ELEMENT_ID"));
    }
}
