/*
 * Robolectric tests of HomeActivity's navigation drawer against BackendServer. They check that
 * rows show fragments or start activities, with web URLs carrying the logged-in userId.
 * Login-required rows go through LoginActivity and open on the returned result. Back first steps
 * through web history, then fragments, then leaves. Configured fonts reach screens and drawer
 * rows. The helpers at the end read a WebViewFragment's URL argument, read a typeface's family,
 * and fill in the login form.
 */
package com.albedor.liveeventapp.android.base.navigation;

import static com.albedor.liveeventapp.android.ScreenTestHelper.shownFragment;
import static com.albedor.liveeventapp.android.ScreenTestHelper.tapDrawerRow;
import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Evmerel.EvmerelChoreo.EvmerelActivity;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontUtils;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.cashless_payment.CashlessPaymentFragment;
import com.albedor.liveeventapp.android.feature.evmerel.EvmerelActivityLauncher;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.intro.IntroActivity;
import com.albedor.liveeventapp.android.feature.login.LoginActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @BeforeClass
    public static void pointAppAtBackend() {
        // Runs once for the class, before any activity is built, so the app's configuration
        // targets the server.
        BackendServer.start().pointAppAtMe();
    }

    @Test
    @Config(application = LeaApp.class)
    public void itemsShowTheirFragmentOrStartTheirActivity() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals("1.5.3 (Test)", ((TextView) home.findViewById(R.id.appVersion)).getText().toString());

        tapDrawerRow(home, "Cashless payment");
        assertTrue(shownFragment(home) instanceof CashlessPaymentFragment);
        // A login after the drawer is built still makes later web items carry userId U7.
        LeaApp.getInstance().getAccountManager().logIn("U7", "fan");
        // the wifi row is left out here; each row still opens and highlights its own item
        tapDrawerRow(home, "Rate the app");
        assertEquals("Rate the app", home.getTitle().toString());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The tapped row is also the drawer's checked row.
        assertEquals("Rate the app", drawer.getItemAtPosition(drawer.getCheckedItemPosition()));
        // The URL argument carries "?userId=U7" from appendWebAppUrlParams.
        assertEquals("https://webapp.venue.example/rate-app?userId=U7", url(home));

        tapDrawerRow(home, "Light show (full screen)");
        // The light show row starts EvmerelActivityLauncher. Running that intent shows the
        // launcher starting EvmerelActivity with the logged-in username and finishing itself.
        Intent launch = shadowOf(home).getNextStartedActivity();
        Activity launcher = Robolectric.buildActivity(EvmerelActivityLauncher.class, launch).setup().get();
        Intent evmerel = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EvmerelActivity.class.getName(), evmerel.getComponent().getClassName());
        assertEquals("U7", evmerel.getStringExtra("username"));
        assertTrue(launcher.isFinishing());

        // A new intent naming "news" switches the running activity to that item; idling applies
        // the fragment change.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra(NavigationDrawerActivity.DRAWER_ELEMENT_ID, "news"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News", home.getTitle().toString());
        assertEquals("https://webapp.venue.example/news?userId=U7", url(home));
    }

    @Test
    public void loginRequiredItemShowsAfterLogin() throws Exception {
        // Reset and add a user so the login below has a known account; addUser returns that
        // account's id.
        BackendServer.start().reset();
        String userId = BackendServer.start().addUser("guest", "secret");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // While logged out, the row leaves the title on Artists and starts login for a result.
        tapDrawerRow(home, "My tickets");
        assertEquals("Artists", home.getTitle().toString());
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginUtils.LOGIN_REQUEST_CODE, request.requestCode);
        Activity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();

        // An empty password is rejected on the form with a field error.
        logIn(login, "guest", "");
        assertNotNull(((EditText) login.findViewById(R.id.loginPassword)).getError());
        // A wrong password is rejected by the server, so the test waits for the toast, and no user
        // id is stored.
        logIn(login, "guest", "wrong");
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        AccountManager accountManager = LeaApp.getInstance().getAccountManager();
        assertNull(accountManager.getUserId());

        logIn(login, "guest", "secret");
        waitFor(login::isFinishing);
        assertEquals(userId, accountManager.getUserId());
        assertEquals("guest", accountManager.getInfoForLoggedUser().getUsername());
        // Forwards the login's result code and data to home, as the framework would after the
        // login finishes.
        shadowOf(home).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My tickets", home.getTitle().toString());
        assertEquals("https://webapp.venue.example/tickets?userId=" + userId, url(home));

        // a login that the first item asked for opens that item too (the login screen answers
        // with the positions it was given)
        LoginUtils.performRequiredLogin(home, 0, 2);
        Intent firstItemLogin = shadowOf(home).getNextStartedActivity();
        // Returning the login intent itself as the data brings those positions back unchanged.
        shadowOf(home).receiveResult(firstItemLogin, Activity.RESULT_OK, firstItemLogin);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Artists", home.getTitle().toString());
    }

    @Test
    public void backGoesBackInTheWebViewPopsFragmentsThenLeaves() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebViewFragment artists = (WebViewFragment) shownFragment(home);
        WebView webView = (WebView) artists.getView().findViewById(R.id.web_view);
        // Two history entries make back move within the web view instead of popping fragments or
        // leaving.
        shadowOf(webView).pushEntryToHistory("artists");
        shadowOf(webView).pushEntryToHistory("artists/1");
        home.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // A fragment added to the back stack is popped by the next back, returning to the artists
        // fragment. Only the back after that finishes the activity.
        home.setFragmentAndAddToBackStack(new CashlessPaymentFragment());
        shadowOf(Looper.getMainLooper()).idle();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(artists, shownFragment(home));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void screensAndDrawerRowsCarryTheConfiguredFonts() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("fonts/DejaVuSans.ttf", font((TextView) home.findViewById(R.id.appVersion)));
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        assertEquals("fonts/DejaVuSans.ttf", font((TextView) drawer.getAdapter().getView(0, null, drawer)));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("fonts/DejaVuSans.ttf", font((TextView) intro.findViewById(R.id.gotIt)));

        // a bold text stays bold when a screen is restyled again
        TextView bold = new TextView(home);
        bold.setTypeface(null, Typeface.BOLD);
        LinearLayout screen = new LinearLayout(home);
        screen.addView(bold);
        FontUtils.changeFont(screen);
        // Restyling twice must not lose the bold style; a bold view maps to the bold font file.
        FontUtils.changeFont(screen);
        assertEquals("fonts/DejaVuSans-Bold.ttf", font(bold));
    }

    private static String url(Activity home) {
        // The URL a WebViewFragment shows is read from its arguments under URL_ARGUMENT_KEY.
        return shownFragment(home).getArguments().getString(WebViewFragment.URL_ARGUMENT_KEY);
    }

    private static String font(TextView view) {
        // Robolectric's Typeface shadow keeps a font description whose family name holds the asset
        // path the font was loaded from.
        return shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
    }

    private static void logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.loginUsername)).setText(username);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        // The click submits the form; callers wait for the result themselves when the check is
        // asynchronous.
        login.findViewById(R.id.loginButton).performClick();
    }
}
