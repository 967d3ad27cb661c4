package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone (the host's part of the start): runs the app under Robolectric with the
 * backend replacement started and the app's URLs pointed at it, launches the app's launcher
 * activity, and prints what the screens show: each intro page, then, after the intro's last
 * "next" (the login page logs in as a user of the backend replacement), the home screen's title,
 * drawer entries and version label.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String USERNAME = "guest";
    private static final String PASSWORD = "guest";

    public static void main(String[] args) {
        // as the tests run (pom.xml): android-all as it is, not its pre-instrumented build
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startBackend() {
        BackendServer.start().pointAppAtMe();
        BackendServer.start().addUser(USERNAME, PASSWORD);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + intro.getTitle());
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        Intent next;
        while ((next = shadowOf(intro).getNextStartedActivity()) == null) {
            View page = shownPage(intro, pager).getView();
            System.out.println("  Page: " + String.join(" | ", texts(page, new ArrayList<String>())));
            int position = pager.getCurrentItem();
            if (page.findViewById(R.id.loginButton) != null) {
                System.out.println("  (logs in as " + USERNAME + ")");
                ((EditText) page.findViewById(R.id.loginUsername)).setText(USERNAME);
                ((EditText) page.findViewById(R.id.loginPassword)).setText(PASSWORD);
                page.findViewById(R.id.loginButton).performClick();
            } else {
                page.findViewById(R.id.gotIt).performClick();
            }
            for (int i = 0; i < 400 && pager.getCurrentItem() == position && shadowOf(intro).peekNextStartedActivity() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (pager.getCurrentItem() == position && shadowOf(intro).peekNextStartedActivity() == null) {
                throw new IllegalStateException("The intro's \"next\" did not move on");
            }
        }
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + home.getTitle());
        ListAdapter drawer = ((ListView) home.findViewById(R.id.left_drawer)).getAdapter();
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("  Drawer: " + drawer.getItem(i));
        }
        System.out.println("  Version: " + ((TextView) home.findViewById(R.id.appVersion)).getText());
    }

    /**
     * The intro page at the pager's current position.
     */
    private static Fragment shownPage(Activity intro, ViewPager pager) {
        for (Fragment page : intro.getFragmentManager().getFragments()) {
            if (pager.getAdapter().getItemPosition(page) == pager.getCurrentItem()) {
                return page;
            }
        }
        throw new IllegalStateException("No intro page shows");
    }

    /**
     * The texts (or, for empty fields, the hints) of the view's visible text views.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            texts.add(String.valueOf(textView.getText().length() > 0 ? textView.getText() : textView.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
