/*
 * Base activity that sends onCreate, onResume, onPause, onNewIntent and onCreateOptionsMenu to
 * overridable hooks, so subclasses override the hooks and not the framework methods. For the four
 * lifecycle steps, super runs first, outside the try, so the framework's own work always happens
 * and only the hook's RuntimeExceptions are caught. The int overload of setContentView applies the
 * fonts to the whole content root. showProgressBar switches an optional progressBar view from any
 * thread.
 */
package com.albedor.liveeventapp.android.base.font;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.albedor.liveeventapp.android.R;

/**
 * Runs each lifecycle step's "ExceptionSafe" variant, logging what it throws instead of crashing,
 * and gives the content the app's fonts.
 */
public abstract class FontHandlingActivity extends AppCompatActivity {
    private static final String LOG_TAG = FontHandlingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure in super is not caught here. A failing hook leaves the activity running but
        // possibly only half set up.
        super.onCreate(savedInstanceState);
        try {
            onCreateExceptionSafe(savedInstanceState);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onCreate failed", e);
        }
    }

    /**
     * Empty by default; subclasses do their setup here instead of in onCreate.
     */
    protected void onCreateExceptionSafe(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            onResumeExceptionSafe();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onResume failed", e);
        }
    }

    protected void onResumeExceptionSafe() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            onPauseExceptionSafe();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onPause failed", e);
        }
    }

    protected void onPauseExceptionSafe() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            onNewIntentExceptionSafe(intent);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onNewIntent failed", e);
        }
    }

    protected void onNewIntentExceptionSafe(Intent intent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            return onCreateOptionsMenuExceptionSafe(menu);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onCreateOptionsMenu failed", e);
            // A failing hook returns false, which tells the framework not to show the options
            // menu.
            return false;
        }
    }

    /**
     * The default is the platform's own result, so an override can call super to keep it.
     */
    protected boolean onCreateOptionsMenuExceptionSafe(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The font pass runs once, right after inflation, over the content root; views added to
        // the screen later are not covered by it.
        FontUtils.changeFont(findViewById(android.R.id.content));
    }

    /**
     * Shows or hides the layout's progress bar, if it has one; callable from any thread.
     */
    public void showProgressBar(final boolean show) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise. The view
        // is looked up on every call, so a layout without progressBar is simply ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBar = findViewById(R.id.progressBar);
                if (progressBar != null) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}
