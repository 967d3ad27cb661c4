package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;

/**
 * The registration page: creates an account with username, password and e-mail address, which
 * logs the new user in, and moves on once that worked.
 */
public class RegistrationIntroFragment extends AbstractIntroFragment {

    /**
     * The register button moves on, after a successful registration.
     */
    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.registerButton;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.registration_intro_fragment;
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateViewExceptionSafe(inflater, container, savedInstanceState);
        view.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLoginForm(LeaApp.getInstance().getConfigurationService().getLeaRegistrationUrl(),
                        new int[]{R.id.registerUsername, R.id.registerPassword, R.id.registerEmail},
                        new String[]{"username", "password", "email"});
            }
        });
        return view;
    }
}
