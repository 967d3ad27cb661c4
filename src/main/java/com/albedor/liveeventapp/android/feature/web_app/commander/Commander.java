/*
 * Dispatches commands that the web app sends as specially prefixed URLs. The constructor stores
 * the progress bar, then calls init, which registers the named executors, each built from the
 * activity or from app services. Callers test a URL with isUrlWithCommand against the two prefixes
 * given to init. executeCommand then reads the commandName query parameter and hands the parsed
 * Uri to the matching executor.
 */
package com.albedor.liveeventapp.android.feature.web_app.commander;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.SetActionBarTitleExecutor;
import com.albedor.liveeventapp.android.base.helper.MessageExecutor;
import com.albedor.liveeventapp.android.base.navigation.ChangeNavigationDrawerExecutor;
import com.albedor.liveeventapp.android.base.rate_app.ShowPreviousScreenExecutor;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsCommandExecutor;
import com.albedor.liveeventapp.android.feature.geofence.AddGeofenceExecutor;
import com.albedor.liveeventapp.android.feature.geofence.RemoveGeofenceExecutor;
import com.albedor.liveeventapp.android.feature.login.tic.TicLoginCommandExecutor;
import com.albedor.liveeventapp.android.feature.pdf_viewer.PDFExecutor;
import com.albedor.liveeventapp.android.feature.social_media.ShareOnFacebookExecutor;
import com.albedor.liveeventapp.android.feature.social_media.YouTubeVideoCommandExecutor;
import com.albedor.liveeventapp.android.feature.web_app.ShowSpinnerExecutor;
import com.albedor.liveeventapp.android.feature.web_app.image.ImageExecutor;

import java.util.HashMap;
import java.util.Map;

public class Commander {
  private static final String COMMAND_NAME_PARAM = "commandName";

  /**
   * Keys are commandName values; a second put with the same name replaces the earlier executor.
   */
  private final Map<String, CommandExecutor> executors = new HashMap<>();
  private String commandUrl;
  private String commandUrlExternal;
  private View progressBar;

  public Commander(Activity activity, String commandUrl, String commandUrlExternal, View progressBar) {
    // must be set before init, which hands it to the spinner executor
    this.progressBar = progressBar;
    init(activity, commandUrl, commandUrlExternal);
  }

  /**
   * Called from the constructor, so an override runs before any subclass field initializers.
   */
  protected void init(Activity activity, String commandUrl, String commandUrlExternal) {
    this.commandUrl = commandUrl;
    this.commandUrlExternal = commandUrlExternal;
    executors.put("addGeofence", new AddGeofenceExecutor(LeaApp.getInstance().getGeofenceService()));
    executors.put("removeGeofence", new RemoveGeofenceExecutor(LeaApp.getInstance().getGeofenceService()));
    executors.put("setActionBarTitle", new SetActionBarTitleExecutor(activity));
    executors.put("changeNavigationDrawerSelectedItem", new ChangeNavigationDrawerExecutor(activity));
    executors.put("openImage", new ImageExecutor(activity));
    executors.put("ticSsoLogin", new TicLoginCommandExecutor());
    executors.put("shareWithFacebook", new ShareOnFacebookExecutor(activity));
    executors.put("openVideo", new YouTubeVideoCommandExecutor(activity));
    executors.put("showMessage", new MessageExecutor(activity));
    executors.put("openPDF", new PDFExecutor(activity));
    executors.put("kpspayment", new KpsCommandExecutor(activity));
    executors.put("showSpinner", new ShowSpinnerExecutor(activity, progressBar));
    executors.put("showPreviousScreen", new ShowPreviousScreenExecutor(activity));
  }

  /**
   * A null URL returns false; otherwise a plain prefix match against either command URL decides.
   */
  public boolean isUrlWithCommand(final String urlToBeLoaded) {
    return urlToBeLoaded != null &&
        (urlToBeLoaded.startsWith(commandUrl) || urlToBeLoaded.startsWith(commandUrlExternal));
  }

  public void executeCommand(final String urlToBeLoaded) {
    Uri uri = Uri.parse(urlToBeLoaded);
    // For example, "…?commandName=openPDF&file=x" yields "openPDF", which selects the PDFExecutor;
    // a URL with no commandName yields null.
    String commandName = uri.getQueryParameter(COMMAND_NAME_PARAM);
    CommandExecutor commandExecutor = executors.get(commandName);
    if (commandExecutor == null) {
      // An unknown or missing command name fails with a RuntimeException instead of being ignored,
      // so callers see unsupported commands.
      throw new RuntimeException(String.format("No executor found for command [%s]", commandName));
    }
    // The whole Uri is passed on so each executor reads its own query parameters.
    commandExecutor.executeCommand(uri);
  }
}
