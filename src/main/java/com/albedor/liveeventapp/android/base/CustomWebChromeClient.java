package com.albedor.liveeventapp.android.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/**
 * Lets the web app's forms upload a file: opens a picker, offering the camera too, with request
 * code 11111. The activity's result goes back to the page through the callback kept here
 * (WebViewFragment.onActivityResult).
 */
public class CustomWebChromeClient extends WebChromeClient {
    private static final String LOG_TAG = CustomWebChromeClient.class.getSimpleName();
    public static final int FILE_CHOOSER_REQUEST_CODE = 11111;

    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;
    private Uri capturedImageURI;
    private String cameraPhotoPath;

    public CustomWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser left open before gets an empty answer, so its page does not wait forever.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        Uri photoUri = createPhotoUri();
        cameraPhotoPath = photoUri != null ? photoUri.toString() : null;
        openChooser(photoUri);
        return true;
    }

    /**
     * The form of the file chooser that WebViews before Android 5 call.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
        this.uploadMessage = uploadMessage;
        capturedImageURI = createPhotoUri();
        openChooser(capturedImageURI);
    }

    private void openChooser(Uri photoUri) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        Intent chooser = Intent.createChooser(pickIntent, null);
        if (photoUri != null) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * A new file for the camera's photo, shared through the app's file provider; null when it
     * cannot be created, and then only the picker is offered.
     */
    private Uri createPhotoUri() {
        try {
            File photo = File.createTempFile("photo", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "No file for a camera photo", e);
            return null;
        }
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public Uri getCapturedImageURI() {
        return capturedImageURI;
    }

    public String getCameraPhotoPath() {
        return cameraPhotoPath;
    }
}
