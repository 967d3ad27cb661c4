package com.albedor.liveeventapp.android.feature.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;
import com.albedor.liveeventapp.android.feature.intro.AbstractIntroFragment;
import com.albedor.liveeventapp.android.feature.intro.LoginIntroFragment;
import com.albedor.liveeventapp.android.feature.intro.RegistrationIntroFragment;

/**
 * The login screen for items that need a logged-in user: the intro's login page, and its
 * registration page when the user creates an account. Once the user is logged in it finishes with
 * RESULT_OK and the positions it was started with.
 */
public class LoginActivity extends FragmentHandlingActivity {

    private final View.OnClickListener loggedInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent result = new Intent();
            result.putExtra(LoginUtils.NEW_POSITION_KEY, getIntent().getIntExtra(LoginUtils.NEW_POSITION_KEY, 0));
            result.putExtra(LoginUtils.PREVIOUS_POSITION_KEY, getIntent().getIntExtra(LoginUtils.PREVIOUS_POSITION_KEY, 0));
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    private final View.OnClickListener createAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFragmentAndAddToBackStack(new RegistrationIntroFragment());
        }
    };

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setTitle(R.string.login_title);
        if (savedInstanceState == null) {
            setFragment(new LoginIntroFragment());
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.login_activity);
    }

    /**
     * Hands the pages their listeners, also when they are restored after a restart.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AbstractIntroFragment) {
            ((AbstractIntroFragment) fragment).setNextFragmentClickListener(loggedInClickListener);
        }
        if (fragment instanceof LoginIntroFragment) {
            ((LoginIntroFragment) fragment).setCreateAccountClickListener(createAccountClickListener);
        }
    }
}
