/*
 * Checks the light-show screen end to end: an event is registered with ChoreoService, the
 * choreography's audio input is set to red, and the drawer's "Light show" row is tapped on a real
 * HomeActivity. The test then finds the choreography view inside the shown EvmerelFragment and
 * reads the colour it paints through drawnColor. That colour must be red while the activity is
 * resumed, black after pause, and red again after resume.
 */
package com.albedor.liveeventapp.android.feature.evmerel;

import static com.albedor.liveeventapp.android.ScreenTestHelper.shownFragment;
import static com.albedor.liveeventapp.android.ScreenTestHelper.tapDrawerRow;
import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.Evmerel.EvmerelChoreo.ChoreoServiceTestRunner;
import com.Evmerel.EvmerelChoreo.EvmerelChoreo;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;
import standin.evmerel.ChoreoService;
import standin.evmerel.ShadowEvmerelChoreo;

@RunWith(ChoreoServiceTestRunner.class)
public class EvmerelFragmentTest {

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
    }

    @Test
    public void lightShowItemShowsTheChoreoViewListeningWhileResumed() throws Exception {
        ChoreoService.clear();
        ChoreoService.addEvent("testing", "now", "Tonight", System.currentTimeMillis());
        ShadowEvmerelChoreo.setAudioInput(EvmerelChoreo.EVMEREL_CHOREO, Color.RED, 0, 0, 0);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        tapDrawerRow(controller.get(), "Light show");

        View page = shownFragment(controller.get()).getView();
        assertTrue(shownFragment(controller.get()) instanceof EvmerelFragment);
        assertNull(page.findViewById(R.id.evmerelView));
        // The choreography view is reached by position, as the first child of the page's first
        // child, because findViewById above found no view with that id; a change in the layout's
        // nesting breaks this line.
        View choreoView = ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);
        assertEquals("EvmerelView", choreoView.getClass().getSimpleName());
        // Drawing happens once the choreography has produced its first colour, so the test polls
        // rather than asserting at once.
        waitFor(() -> drawnColor(choreoView) == Color.RED);
        // Idling the main looper runs the pending layout pass, without which both heights below
        // would still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.findViewById(R.id.evmerelHelpText).getHeight() > 0);
        assertTrue(choreoView.getHeight() > 0);
        controller.pause();
        assertEquals(Color.BLACK, drawnColor(choreoView));
        controller.resume();
        assertEquals(Color.RED, drawnColor(choreoView));
    }

    /**
     * Draws the view onto a Canvas that records the paint colour of each drawRect call, so the
     * last rectangle drawn wins; if nothing calls drawRect the result stays 0.
     */
    private static int drawnColor(View view) {
        final int[] color = {0};
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                color[0] = paint.getColor();
            }
        });
        return color[0];
    }
}
