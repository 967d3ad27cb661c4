/*
 * Intro page with two shortcuts beside its regular button. One runs a click listener supplied by
 * the host and is hidden for a logged-in user. The other opens the home screen on its artists
 * drawer entry. The host must call setSkipToLoginFragmentClickListener before the view is set up,
 * because the listener is read only once, during that setup.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

public class FavoriteIntroFragment extends AbstractIntroFragment {

    private View.OnClickListener skipToLoginFragmentClickListener;

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.gotIt;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.favorite_intro_fragment;
    }


    @Override
    public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
        super.onActivityCreatedExceptionSafe(savedInstanceState);
        // The view is looked up after super has run. The shortcut lives in this fragment's own
        // inflated layout.
        View skipToLoginView = getView().findViewById(R.id.skipToLoginFragment);
        // A logged-in user has no login page to jump to, so the view is removed from layout with
        // GONE. The listener below is still attached, but a gone view can't be tapped.
        if (LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
            skipToLoginView.setVisibility(View.GONE);
        }
        skipToLoginView.setOnClickListener(skipToLoginFragmentClickListener);
        getView().findViewById(R.id.skipToArtist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same destination and extra as the last step of IntroComponent's pager, so
                // skipping here lands where finishing the intro would.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("DRAWER_ELEMENT_ID", "artists");
                getActivity().startActivity(intent);
            }
        });

    }

    public void setSkipToLoginFragmentClickListener(View.OnClickListener skipToLoginFragmentClickListener) {
        this.skipToLoginFragmentClickListener = skipToLoginFragmentClickListener;
    }
}
