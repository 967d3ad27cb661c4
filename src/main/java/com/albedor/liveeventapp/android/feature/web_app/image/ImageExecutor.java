/*
 * Turns an openImage command into a background download followed by a dialog. executeCommand reads
 * the "url" parameter and submits a Callable to the global dispatcher. The returned future is
 * wrapped so that a FutureCallback receives either the decoded bitmap or the exception. A bitmap
 * goes to showImage, which builds the dialog on the stored activity. Any failure, including bytes
 * that do not decode, is logged and reported with a long toast on the same activity.
 */
package com.albedor.liveeventapp.android.feature.web_app.image;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;
import com.google.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Command "openImage": loads the image at the command's "url" and shows it in a dialog; a tap
 * closes it.
 */
public class ImageExecutor implements CommandExecutor {
    private static final String LOG_TAG = ImageExecutor.class.getSimpleName();
    /**
     * The dialog and the toast are both created on this activity, so it has to be the screen that
     * issued the command; showImage checks that it is not finishing before using it.
     */
    private final Activity activity;

    public ImageExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        // Held in a final local so that the anonymous Callable below can capture it for use on the
        // worker thread.
        final String url = command.getQueryParameter("url");
        // The download and decode run as a Callable on the global dispatcher, so network I/O stays
        // off the calling thread; FutureCallbackWrapper attaches the callback below to the future
        // it returns.
        new FutureCallbackWrapper<>(Dispatch.getGlobalDispatcher().execute(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                    // image; throwing here sends that case to onFailure, so it gets the same log
                    // entry and toast as a network error.
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + url);
                    }
                    return bitmap;
                } finally {
                    // Runs after try-with-resources has closed the stream, whether decoding
                    // returned a bitmap or threw.
                    connection.disconnect();
                }
            }
        })).addCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                showImage(bitmap);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(LOG_TAG, "The image cannot be loaded", t);
                Toast.makeText(activity, R.string.image_not_loaded, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showImage(Bitmap bitmap) {
        // The download can finish after the user has left the screen; the bitmap is then dropped
        // instead of being shown on an activity that is going away.
        if (activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        // Window features must be requested before content is set, so this has to come before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);
        // Lets the ImageView resize its bounds to keep the bitmap's aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        dialog.show();
    }
}
