/*
 * Shows one content fragment at a time in R.id.content_frame and routes the back button.
 * onAttachFragment remembers the most recently attached fragment through a weak reference. The
 * back button first pops the fragment back stack, then lets a current WebViewFragment consume it,
 * and only then falls back to the default activity behaviour.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Fragment;
import android.app.FragmentManager;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

import java.lang.ref.WeakReference;

public abstract class FragmentHandlingActivity extends ToolbarActivity {

    /**
     * Weakly held so this field does not keep a detached fragment alive; get() can return null.
     */
    private WeakReference<Fragment> currentFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Overwritten on every attach, so it tracks the last attached fragment, not necessarily
        // the visible one.
        currentFragment = new WeakReference<Fragment>(fragment);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Back stack entries come only from setFragmentAndAddToBackStack; a non-empty stack is
        // popped before any web view sees the press.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            // make sure webviews back was consumed if present
            if(currentFragment != null && currentFragment.get() instanceof WebViewFragment) {
                WebViewFragment webViewFragment = (WebViewFragment) currentFragment.get();
                if(webViewFragment != null) {
                    boolean isBackConsumed = webViewFragment.consumeBackPressed();
                    if (isBackConsumed)
                        return;
                }
            }
            // Reached when the stack is empty and there is no current web view or it did not
            // consume the press.
            super.onBackPressed();
        }
    }

    public void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the new fragment becomes
        // the root and back leaves the activity.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void setFragmentAndAddToBackStack(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    public void removeCurrentFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }

    public Fragment getCurrentFragment() {
        return currentFragment == null ? null : currentFragment.get();
    }
}
