/*
 * Fragment counterpart of the activity base: onCreate, onActivityCreated, onResume, onPause and
 * onCreateOptionsMenu call super first and then their hook inside a try that logs
 * RuntimeExceptions. onCreateView differs. It calls no super before the hook, applies the fonts to
 * the view the hook returns, and returns null on failure, so the fragment shows no view instead of
 * ending the app.
 */
package com.albedor.liveeventapp.android.base.font;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs each lifecycle step's "ExceptionSafe" variant, logging what it throws instead of crashing,
 * and gives the created view the app's fonts.
 */
public abstract class FontHandlingFragment extends Fragment {
    private static final String LOG_TAG = FontHandlingFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            onCreateExceptionSafe(savedInstanceState);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onCreate failed", e);
        }
    }

    protected void onCreateExceptionSafe(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The hook builds the view; the default gives none, so only overriding fragments have
            // a UI.
            View view = onCreateViewExceptionSafe(inflater, container, savedInstanceState);
            // Fragments without a UI return null, and no font pass is attempted for them.
            if (view != null) {
                FontUtils.changeFont(view);
            }
            return view;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onCreateView failed", e);
            // Null leaves the fragment without a view rather than crashing the host.
            return null;
        }
    }

    protected View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The platform default returns null, so a subclass with a layout has to override this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Runs once the host activity's onCreate has completed, so the hook can reach the
            // activity and its views.
            onActivityCreatedExceptionSafe(savedInstanceState);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onActivityCreated failed", e);
        }
    }

    protected void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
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
    public void onPause() {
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // super runs before the hook. If the hook throws, the items it added before failing stay
        // in the menu.
        super.onCreateOptionsMenu(menu, inflater);
        try {
            onCreateOptionsMenuExceptionSafe(menu, inflater);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "onCreateOptionsMenu failed", e);
        }
    }

    protected void onCreateOptionsMenuExceptionSafe(Menu menu, MenuInflater inflater) {
    }
}
