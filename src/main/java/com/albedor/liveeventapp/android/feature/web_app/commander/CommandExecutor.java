package com.albedor.liveeventapp.android.feature.web_app.commander;

import android.net.Uri;

/**
 * Runs one command of the web app; the command's values are the URL's query parameters.
 */
public interface CommandExecutor {

    void executeCommand(Uri command);
}
