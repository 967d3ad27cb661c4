package com.albedor.liveeventapp.android.feature.social_media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "openVideo": plays the YouTube video of the command's "videoId" in the YouTube app (or
 * the browser), and notes that a video was started, so that the web view drops the next navigation.
 */
public class YouTubeVideoCommandExecutor implements CommandExecutor {

    public static final String NAME = "openVideo";
    private static final String LOG_TAG = YouTubeVideoCommandExecutor.class.getSimpleName();
    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";
    private final Activity activity;

    public YouTubeVideoCommandExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", command));
        Uri videoUri = Uri.parse(YOUTUBE_WATCH_URL + Uri.encode(command.getQueryParameter("videoId")));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
        LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean("youtube-video-started", true);
    }
}
