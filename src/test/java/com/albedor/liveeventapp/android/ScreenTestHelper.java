/*
 * Shared static helpers for the app's screen tests. waitFor polls a condition while letting
 * workers and the main looper progress, and fails the test if the condition never holds.
 * tapDrawerRow clicks drawer rows by label and flushes the looper. shownFragment returns the
 * fragment in the content frame.
 */
package com.albedor.liveeventapp.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

/**
 * What the screens' tests share.
 */
public final class ScreenTestHelper {

    private ScreenTestHelper() {
    }

    /**
     * Lets worker threads and the main looper run until the condition holds (at most 20 s).
     */
    public static void waitFor(BooleanSupplier condition) {
        // 800 rounds of 25 ms give the 20 s limit. The sleep lets worker threads advance, and
        // idling runs what they posted to the main thread.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that never became true fails the test.
        assertTrue(condition.getAsBoolean());
    }

    public static void tapDrawerRow(Activity activity, String label) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(drawer.getItemAtPosition(i))) {
                // Each row whose label matches is clicked, not just the first one.
                drawer.performItemClick(null, i, i);
            }
        }
        // Idling lets the fragment change started by the click take effect before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment shownFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
