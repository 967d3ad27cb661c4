/*
 * Entry screen for the intro flow. It uses the intro layout, builds an IntroComponent and places
 * that component's view pager inside the intro_container layout.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;

public class IntroActivity extends FragmentHandlingActivity {

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        final CharSequence title = getText(R.string.intro_pages_title);
        setTitle(title);

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.intro_container);
        // The component builds its page list and pager in its constructor, so the pager is ready
        // to add straight away.
        final IntroComponent introComponent = new IntroComponent(this);
        linearLayout.addView(introComponent.getView());
        setTitle(title);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.intro_activity);
    }

    /**
     * Turns off the toolbar's up navigation for this screen.
     */
    @Override
    protected boolean shouldEnableUpButton() {
        return false;
    }

    @Override
    protected boolean onCreateOptionsMenuExceptionSafe(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean shouldRunUpdateEnforcement() {
        // Opts this screen out of the base activity's update enforcement.
        return false;
    }
}
