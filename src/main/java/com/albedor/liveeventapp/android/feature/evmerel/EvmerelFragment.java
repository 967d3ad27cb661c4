/*
 * Hosts the EvmerelChoreo view and ties its audio and a screen wake lock to the fragment
 * lifecycle. Creation builds the choreo with empty user data, stops its audio and refreshes its
 * event cache, and a cache-finished listener then starts audio; view creation swaps the choreo's
 * view into the layout. Resume takes the wake lock and starts audio, pause stops audio and
 * releases the lock, and destroy closes the choreo. startAudio inspects the returned state and, on
 * corrupted event data, clears and refreshes the cache.
 */
package com.albedor.liveeventapp.android.feature.evmerel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Evmerel.EvmerelChoreo.EvmerelChoreo;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;

/**
 * This is a fragment container for the Evmerel view and
 * manages a wake lock to keep the screen on while it is visible
 */
public class EvmerelFragment extends FontHandlingFragment implements EvmerelChoreo.StatusMessageInterface {
    private static final String LOG_TAG = EvmerelFragment.class.getSimpleName();
    private View evmerelView;
    /**
     * Created in onCreateExceptionSafe; the view, lifecycle and audio methods all assume it is
     * already set.
     */
    private EvmerelChoreo evmerelChoreo = null;
    private EvmerelChoreo.UserData userData = null;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private TextView evmerelHelpTextView;

    public static EvmerelFragment newInstance() {
        return new EvmerelFragment();
    }

    public EvmerelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        userData = new EvmerelChoreo.UserData();  // user data passed to evmerel

        userData.username = "";
        userData.coordinates = "";
        userData.seat = "";
        userData.row = "";
        userData.sector = "";

        // TODO get real clientId
        final String clientId = "testing";

        final Activity activity = getActivity();
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the display on at full brightness while held; it is only
        // created here and is acquired on resume.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());

        evmerelChoreo = new EvmerelChoreo(activity.getApplicationContext(), clientId, userData, EvmerelFragment.this);
        // The listener is registered before updateEventCache is called so that a finished cache
        // update can start audio.
        evmerelChoreo.setOnCacheUpdateFinishedListener(new EvmerelChoreo.OnCacheUpdateFinishedListener() {
            @Override
            public void onCacheUpdateFinished() {
                startAudio();
            }
        });

        // Audio is stopped before the refresh and started again by the listener or by
        // onResumeExceptionSafe.
        evmerelChoreo.stopAudio();
        evmerelChoreo.updateEventCache();
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_evmerel, container, false);
        evmerelView = view.findViewById(R.id.evmerelView);

        evmerelHelpTextView = (TextView) view.findViewById(R.id.evmerelHelpText);

        // replace dummy view with evmerel view
        final ViewGroup parent = (ViewGroup) evmerelView.getParent();
        // The choreo already exists here because onCreate runs before onCreateView in the fragment
        // lifecycle.
        final View newView = evmerelChoreo.getView();

        // Inserting at the placeholder's index keeps the choreo view in the same position among
        // its siblings, so the layout order is unchanged.
        final int index = parent.indexOfChild(evmerelView);
        parent.removeView(evmerelView);
        parent.addView(newView, index);

        return view;
    }

    @Override
    public void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        // Checking isHeld avoids acquiring twice, since a wake lock is reference counted by
        // default and would then need two releases.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();    // keep the display on
        }

        try {
            startAudio();
        } catch (RuntimeException e) {
            // it is ok if Evmerel can't be started
            Log.e(LOG_TAG, "Error starting evmerel audio", e);
        }
    }

    @Override
    public void onPauseExceptionSafe() {
        super.onPauseExceptionSafe();
        try {
            evmerelChoreo.stopAudio();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error stopping evmerel audio", e);
        }

        // Releasing only while held avoids the exception a reference-counted wake lock throws when
        // released more often than acquired.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();   // release lock to save battery, if app is not visible
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            evmerelChoreo.close();
        } catch (RuntimeException e) {
            // it is ok if Evmerel can't be closed
            Log.e(LOG_TAG, "Error closing evmerel", e);
        }
    }

    /**
     * Starts the choreo's audio and logs the returned state; only EventDataCorrupted triggers
     * further action.
     */
    private void startAudio() {
        final int evmerelState = evmerelChoreo.startAudio();

        if (evmerelState == EvmerelChoreo.EventDataLoaded) {
            Log.v("Fanpicor Test", "Evmerel state is: EventDataLoaded");
        }

        if (evmerelState == EvmerelChoreo.EventDidNotStart) {
            Log.v("Fanpicor Test", "Evmerel state is: EventDidNotStart");
        }

        if (evmerelState == EvmerelChoreo.NoUpcomingEvent) {
            Log.v("Fanpicor Test", "Evmerel state is: NoUpcomingEvent");
        }

        if (evmerelState == EvmerelChoreo.EventDataMissing) {
            Log.v("Fanpicor Test", "Evmerel state is: EventDataMissing");
        }

        if (evmerelState == EvmerelChoreo.EventDataCorrupted) {
            Log.v("Fanpicor Test", "Evmerel state is: EventDataCorrupted");
            // The cache is cleared and then refreshed, and the finish listener set in
            // onCreateExceptionSafe retries startAudio.
            evmerelChoreo.clearEventCache();
            evmerelChoreo.updateEventCache();
        }

        if (evmerelState == EvmerelChoreo.MicrophoneNotAvailable) {
            Log.v("Fanpicor Test", "Evmerel state is: MicrophoneNotAvailable");
        }
    }

    @Override
    public void postMessage(String msg) {
        Log.i(LOG_TAG, "Evmerel postMessage " + msg);
    }
}
