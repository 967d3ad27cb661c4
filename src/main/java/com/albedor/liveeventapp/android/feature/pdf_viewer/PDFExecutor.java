/*
 * Starts PDFViewerActivity from the activity given at construction, with the command's "name" and
 * "url" query parameters as extras; a missing parameter is passed as null.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "openPDF": shows the PDF of the command's "url" under the file name "name".
 */
public class PDFExecutor implements CommandExecutor {

    public static final String NAME = "openPDF";
    private static final String LOG_TAG = PDFExecutor.class.getSimpleName();
    private final Activity activity;

    public PDFExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", command));
        // The extra keys are the viewer's own constants, so the viewer reads them under the same
        // names.
        Intent intent = new Intent(activity, PDFViewerActivity.class);
        intent.putExtra(PDFViewerActivity.PDF_NAME, command.getQueryParameter("name"));
        intent.putExtra(PDFViewerActivity.PDF_URL, command.getQueryParameter("url"));
        activity.startActivity(intent);
    }
}
