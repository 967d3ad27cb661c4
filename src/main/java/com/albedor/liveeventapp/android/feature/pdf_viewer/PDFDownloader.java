package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Every listener callback runs on the dispatcher's worker thread, so UI work must be moved to the
 * main thread.
 */
public class PDFDownloader {    // responsible for downloading and storing PDF file in local storage

    private static final String LOG_TAG = PDFDownloader.class.getSimpleName();

    // Local storage directory
    public static final String PDFS_DIR = "pdfs";

    private String storageDir;

    private DownloadFinishedListener listener;

    // Download Finished callback

    interface DownloadFinishedListener {
        public void onDownloadFinished(String filePath);
        public void onDownloadFailed(Throwable t);
    }

    public PDFDownloader(DownloadFinishedListener listener, Context context) {
        this.listener = listener;
        // check external storage availability
        storageDir = getStorageDirectory(context);

        // create local storage folders if not exist
        File pdfsFolder = new File(storageDir, PDFS_DIR);
        // mkdir creates only the last level, so storageDir itself must already exist.
        if(!pdfsFolder.exists()) pdfsFolder.mkdir();
    }

    public void storeAndDownloadFile(String filename, final String url) {
        // the downloaded pdf file will be stored with the name it had, in the storage dir

        File pdfsFolder = new File(storageDir, PDFS_DIR);
        File fileToBeStored = new File(storageDir + "/"+ PDFS_DIR +"/" + filename);
        // Rejects names that resolve outside the pdfs folder, such as "../x.pdf", and reports it
        // through the failure callback without starting a download.
        if (!isInsideFolder(pdfsFolder, fileToBeStored)) {
            Log.d(LOG_TAG, "Invalid pdf file name: " + filename);
            listener.onDownloadFailed(new IllegalArgumentException("Invalid pdf file name: " + filename));
            return;
        }
        downloadFile(url, fileToBeStored);
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The separator is appended so that a sibling like "pdfsX/a.pdf" does not match the
            // prefix "pdfs". An IOException counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadFile(final String url, final File localFile) {
        // download pdf with a worker thread :
        Dispatch.getGlobalDispatcher().execute( new Callable() {
            @Override
            public Object call() throws Exception {
                FileOutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    output = new FileOutputStream(localFile);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream in = connection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int length = 0;
                    // The loop stops when read returns 0 or -1. A failure closes and deletes the
                    // file where it is caught, so that no empty file is taken for a download.
                    while ((length = in.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    output.close();
                    in.close();

                    // call listener to inform that file is ready
                    listener.onDownloadFinished(localFile.getAbsolutePath());

                } catch (final Exception e) {
                    Log.d(LOG_TAG ,"Failed to download / store pdf file");
                    e.printStackTrace();
                    if (output != null) {
                        try { output.close(); } catch (IOException ignored) { }
                    }
                    localFile.delete();
                    listener.onDownloadFailed(e);

                } finally {
                    if (connection != null) connection.disconnect();
                }
                return null;
            }
        } );


    }

    public static String getStorageDirectory(Context context) {
        // Uses external storage when it is mounted, and the app cache directory otherwise.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().toString() : context.getCacheDir().toString(); // if external storage is not available, use internal storage
    }

}
