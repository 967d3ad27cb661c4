/*
 * Maps the config's intro page names to page classes; any other name, including one that differs
 * only in letter case, throws IllegalArgumentException, and a null name throws
 * NullPointerException from the string switch.
 */
package com.albedor.liveeventapp.android.feature.intro;

/**
 * The intro pages by the names the config's "introTutorial" section gives them.
 */
public final class IntroFragment {

    private IntroFragment() {
    }

    public static Class getFragmentClassByConfigurationName(String configurationName) {
        switch (configurationName) {
            case "favorite":
                return FavoriteIntroFragment.class;
            case "login":
                return LoginIntroFragment.class;
            case "registration":
                return RegistrationIntroFragment.class;
            default:
                throw new IllegalArgumentException("Unknown intro page: " + configurationName);
        }
    }
}
