/*
 * Checks whether a web-view URL aimed at the message board needs a login first, and starts the
 * login flow when the user is not logged in. Before or after starting login, each check leaves a
 * marker in shared preferences: a reload flag for posting, or the report URL itself for reporting.
 * WebViewFragment.onResumeExceptionSafe reads and clears these markers when the user returns, so
 * it can reload the page or reopen the report page. Both checks match only URLs that start with
 * baseUrl and contain the given path segment.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

public class MessageBoardPermissionChecker {

  public static final String SHARED_PREFS_REPORT_URL = "report-url";
  public static final String SHARED_PREFS_RELOAD_URL = "reload-url";

  private static final String MESSAGE_BOARD_URL = "spotting/message";
  private static final String MESSAGE_BOARD_REPORT = "spotting/addreport";
  private Activity activity;
  private String baseUrl;

  public MessageBoardPermissionChecker(Activity activity, String baseUrl) {
    this.activity = activity;
    this.baseUrl = baseUrl;
  }

  /**
   * Gives the caller no result, so the only trace of a redirect is the reload flag stored after
   * login is started; url must not be null.
   */
  public void shouldRedirectToLoginWhenPostingMessage(String url) {
    if (url.startsWith(baseUrl) && url.contains(MESSAGE_BOARD_URL) && !LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
      LoginUtils.performRequiredLogin(activity, -1, -1);
      LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean(SHARED_PREFS_RELOAD_URL, true);
    }
  }

  /**
   * @return true if the user was redirected to the login, false otherwise.
   */
  public boolean shouldRedirectToLoginWhenReportingMessage(String url) {
    boolean redirectedToLogin = false;
    // All three conditions must hold, so a logged-in user or a URL on another host never triggers
    // a login.
    if (url.startsWith(baseUrl) && url.contains(MESSAGE_BOARD_REPORT) && !LeaApp.getInstance().getAccountManager().isUserLoggedIn()){
      // The exact report URL is saved before login is launched so the fragment can open that same
      // page again once the user comes back.
      LeaApp.getInstance().getSharedPreferencesStorage().storeString(SHARED_PREFS_REPORT_URL, url);
      LoginUtils.performRequiredLogin(activity, -1, -1);
      redirectedToLogin = true;
    }
    return redirectedToLogin;
  }
}
