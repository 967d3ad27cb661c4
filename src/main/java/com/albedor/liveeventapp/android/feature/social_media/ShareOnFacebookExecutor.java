/*
 * Builds a link share of the command's "url" query parameter and shows Facebook's share dialog
 * over the activity given at construction.
 */
package com.albedor.liveeventapp.android.feature.social_media;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Command "shareWithFacebook": opens Facebook's share dialog for the command's "url".
 */
public class ShareOnFacebookExecutor implements CommandExecutor {

    public static final String NAME = "shareWithFacebook";
    private static final String LOG_TAG = ShareOnFacebookExecutor.class.getSimpleName();
    private final Activity activity;

    public ShareOnFacebookExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", command));
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(command.getQueryParameter("url")))
                .build();
        new ShareDialog(activity).show(content);
    }
}
