package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;

/**
 * The login page: logs the user in with username and password, and moves on once that worked. Its
 * "create account" link asks for the registration page.
 */
public class LoginIntroFragment extends AbstractIntroFragment {

    private View.OnClickListener createAccountClickListener;

    /**
     * The login button moves on, after a successful login.
     */
    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.loginButton;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.login_intro_fragment;
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateViewExceptionSafe(inflater, container, savedInstanceState);
        view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLoginForm(LeaApp.getInstance().getConfigurationService().getLeaLoginUrl(),
                        new int[]{R.id.loginUsername, R.id.loginPassword}, new String[]{"username", "password"});
            }
        });
        view.findViewById(R.id.createAccount).setOnClickListener(createAccountClickListener);
        return view;
    }

    public void setCreateAccountClickListener(View.OnClickListener createAccountClickListener) {
        this.createAccountClickListener = createAccountClickListener;
    }
}
