/*
 * Builds the intro pager from configuration and keeps its page list in step with what the user
 * does. initFragmentList orders the enabled pages, and the adapter and ViewPager are built on that
 * list. Three listeners handed to the adapter move forward, jump to the login page or insert a
 * registration page. The list is changed in place, and every change is followed by
 * notifyDataSetChanged. On each page selection, registration pages and (for a logged-in user)
 * login pages next to the new page are dropped, and the pager is re-aimed at the shifted index.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents intro flow.
 */
public class IntroComponent {

    /**
     * Built from introFragmentsClasses; each change this class makes to that list is followed by
     * notifyDataSetChanged on it.
     */
    IntroFragmentPagerAdapter pagerAdapter;
    /**
     * the list of configured intro fragments.
     */
    List<Class> introFragmentsClasses;
    /**
     * View Pager associated with layout elements.
     */
    ViewPager viewPager;
    /**
     * Click listener passed to be notified when user press buttons from Intro Fragments.
     */
    View.OnClickListener nextIntroFragmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Advances while a next page exists. With 4 pages, a click on index 3 fails 3+1<4, so
            // the intro ends and the home screen opens on its artists entry.
            if (viewPager.getCurrentItem() + 1 < introFragmentsClasses.size()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.putExtra("DRAWER_ELEMENT_ID", "artists");
                activity.startActivity(intent);
            }
        }
    };
    /**
     * Click listener passed to be notified when user press buttons from Intro Fragments.
     */
    View.OnClickListener skipToLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scans every index, so with several login pages the last one wins. If none is left
            // (removed for a logged-in user), the click does nothing.
            for (int i = 0; i < introFragmentsClasses.size(); i++) {
                if (introFragmentsClasses.get(i).equals(LoginIntroFragment.class)) {
                    viewPager.setCurrentItem(i);
                }
            }
        }
    };
    /**
     * Click listener passed to be notified when user press buttons from Intro Fragments.
     */
    View.OnClickListener createAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nextFragmentPosition = viewPager.getCurrentItem() + 1;
            // Inserts a registration page right after the current one. onPageSelected later drops
            // it once the user moves one or two pages past it or back before it.
            introFragmentsClasses.add(nextFragmentPosition, RegistrationIntroFragment.class);
            // Must come before setCurrentItem so the pager knows the new index exists.
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(nextFragmentPosition);
        }
    };
    /**
     * The associated activity.
     */
    Activity activity;

    /**
     * @param activity the activity hosting the intro flow
     */
    public IntroComponent(Activity activity) {
        this.activity = activity;
        // Runs before the adapter is built because the adapter takes introFragmentsClasses. The
        // listeners refer to viewPager before it is assigned, which is fine because they only run
        // on later clicks.
        initFragmentList();
        pagerAdapter = new IntroFragmentPagerAdapter(activity, introFragmentsClasses, nextIntroFragmentClickListener, createAccountClickListener, skipToLoginClickListener);
        // Inflated with no parent, so the XML layout params are not applied. The explicit
        // FILL_PARENT params below let the pager fill IntroActivity's LinearLayout.
        View containerView = LayoutInflater.from(activity).inflate(R.layout.view_pager_layout, null);
        viewPager = (ViewPager) containerView.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Searches the pager's pages for a progress bar only to get a view from which the
                // soft keyboard can be hidden; nothing happens when none is found.
                if (getView() != null && getView().findViewById(R.id.progressBar) != null) {
                    UiUtils.hideKeyboard(getView().findViewById(R.id.progressBar));
                }
                int numOfRemovedFragments = 0;
                // Checks the two pages before the selection and the one after it. Removing index
                // position-1 does not shift index position-2, so both checks use the original
                // indices, and the count gives how far the selected page has shifted.
                if (shouldDeleteFragmentFromList(position - 1)) {
                    introFragmentsClasses.remove(position - 1);
                    numOfRemovedFragments++;
                }
                if (shouldDeleteFragmentFromList(position - 2)) {
                    introFragmentsClasses.remove(position - 2);
                    numOfRemovedFragments++;
                }
                // The selected page now stands at position - numOfRemovedFragments.
                if (shouldDeleteFragmentFromList(position - numOfRemovedFragments + 1)) {
                    introFragmentsClasses.remove(position - numOfRemovedFragments + 1);
                }
                pagerAdapter.notifyDataSetChanged();
                // Example: with pages [Intro, Registration, Favorite], selecting index 2 removes
                // Registration at 1. Index 0 stays, index 2 is now past the end, and the pager is
                // set to 1, where Favorite now stands.
                viewPager.setCurrentItem(position - numOfRemovedFragments);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Checks if a {@link com.albedor.liveeventapp.android.feature.intro.IntroFragment} should not be shown.
     *
     * @param position the position of the fragment in list.
     * @return <code>true</code> if the {@link com.albedor.liveeventapp.android.feature.intro.IntroFragment} at {@param position} position in {@link #introFragmentsClasses} should be removed, <code>false</code> otherwise.
     */
    private boolean shouldDeleteFragmentFromList(int position) {
        // Out-of-range positions, such as position-2 near the start or an index past the end, are
        // never deleted.
        if (position >= 0 && position < introFragmentsClasses.size()) {
            // Registration pages are always removable; login pages only for a logged-in user.
            if (introFragmentsClasses.get(position).equals(LoginIntroFragment.class) && LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
                return true;
            } else if (introFragmentsClasses.get(position).equals(RegistrationIntroFragment.class)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public View getView() {
        return viewPager;
    }

    /**
     * Iterate through intro configuration to form a list of Class<?> {@link com.albedor.liveeventapp.android.feature.intro.IntroFragment}
     */
    private void initFragmentList() {
        // A TreeMap keyed by each entry's order returns the classes in ascending order. Two
        // entries with the same order keep only the one met later in the keyset.
        Map<Integer, Class> fragmentMap = new TreeMap<Integer, Class>();
        ConfigurationService configurationService = LeaApp.getInstance().getConfigurationService();
        Set<String> keyset = configurationService.getIntroTutorialKeyset();

        com.typesafe.config.Config introTutorialConfig = configurationService.getIntroTutorial();
        for (String key : keyset) {
            com.typesafe.config.Config fragmentEntryConfig = introTutorialConfig.getConfig(key);
            // getBoolean and getInt throw a Typesafe Config exception if an entry lacks enabled or
            // order.
            final boolean isEnabled = fragmentEntryConfig.getBoolean("enabled");
            if (isEnabled) {
                Class fragmentClass = IntroFragment.getFragmentClassByConfigurationName(key);
                fragmentMap.put(fragmentEntryConfig.getInt("order"), fragmentClass);
            }
        }

        introFragmentsClasses = new ArrayList<Class>(fragmentMap.values());
        // Removes only the first login page. The break right after remove ends the for-each before
        // the changed list's iterator is used again, which would otherwise throw
        // ConcurrentModificationException.
        for (Class fragmentClass : introFragmentsClasses) {
            if (fragmentClass.equals(LoginIntroFragment.class) && LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
                introFragmentsClasses.remove(fragmentClass);
                break;
            }
        }
    }

}
