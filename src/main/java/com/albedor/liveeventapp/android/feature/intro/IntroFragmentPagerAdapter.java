/*
 * Pages are plain fragments added to and removed from the pager's container through one fragment
 * transaction, opened by the first add or remove of an update and committed in finishUpdate. Each
 * page is a new instance of its class made by reflection and given the next listener, plus the
 * extra listener of login and favourite pages.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the intro, one per class of the list it is given; the list may change, and
 * notifyDataSetChanged() then moves, adds and drops pages to match it. Each page gets the intro's
 * listeners when it is made.
 */
public class IntroFragmentPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<Class> fragmentClasses;
    private final View.OnClickListener nextClickListener;
    private final View.OnClickListener createAccountClickListener;
    private final View.OnClickListener skipToLoginClickListener;
    /**
     * Transaction of the pager update in progress, or null between updates.
     */
    private FragmentTransaction currentTransaction;

    public IntroFragmentPagerAdapter(Activity activity, List<Class> fragmentClasses, View.OnClickListener nextClickListener,
                                     View.OnClickListener createAccountClickListener, View.OnClickListener skipToLoginClickListener) {
        this.activity = activity;
        this.fragmentClasses = fragmentClasses;
        this.nextClickListener = nextClickListener;
        this.createAccountClickListener = createAccountClickListener;
        this.skipToLoginClickListener = skipToLoginClickListener;
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = createFragment(fragmentClasses.get(position));
        // Added to a container found by the pager's id, so the pager needs an id.
        getTransaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        getTransaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Allowing state loss keeps an update after the activity saved its state from
            // throwing; running the transaction at once creates the pages' views that
            // isViewFromObject compares.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            activity.getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * A page stays while its class is in the list, at the class's current index.
     */
    @Override
    public int getItemPosition(Object object) {
        // Lookup is by class. Example: with [favorite, login] the login page sits at 1; once
        // favorite is removed it moves to 0 and the favorite page is dropped. Two entries of one
        // class both map to the first index.
        int position = fragmentClasses.indexOf(object.getClass());
        return position >= 0 ? position : POSITION_NONE;
    }

    private FragmentTransaction getTransaction() {
        if (currentTransaction == null) {
            currentTransaction = activity.getFragmentManager().beginTransaction();
        }
        return currentTransaction;
    }

    private Fragment createFragment(Class fragmentClass) {
        AbstractIntroFragment fragment;
        try {
            // Needs an accessible no-argument constructor; a class that is not an
            // AbstractIntroFragment fails with ClassCastException.
            fragment = (AbstractIntroFragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        fragment.setNextFragmentClickListener(nextClickListener);
        if (fragment instanceof LoginIntroFragment) {
            ((LoginIntroFragment) fragment).setCreateAccountClickListener(createAccountClickListener);
        }
        if (fragment instanceof FavoriteIntroFragment) {
            ((FavoriteIntroFragment) fragment).setSkipToLoginFragmentClickListener(skipToLoginClickListener);
        }
        return fragment;
    }
}
