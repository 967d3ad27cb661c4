/*
 * Records when each PDF was stored, keyed by pdf_ plus the file name in private SharedPreferences,
 * and uses that time to decide whether a new download is needed. A record older than one minute
 * counts as expired: the local file under the downloader's pdfs folder is deleted and the record
 * is reset to -1, which reads the same as never stored.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class PDFFileStorageManager {

    private static final String LOG_TAG = PDFFileStorageManager.class.getSimpleName();

    private static final String PDF_PREFIX = "pdf_";
    /**
     * 60000 ms. Example: a file stored at time t and checked at t+61000 gives 61000 > 60000, so a
     * new download is requested.
     */
    private static final long TIMEOUT = 1000 * 60; // 1min

    private SharedPreferences sharedPreferences;
    private final String storageDir;
    private static final String PREFS_PDFS = "prefs-pdfs";


    public PDFFileStorageManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFS_PDFS, Context.MODE_PRIVATE);
        // Uses the same rule as PDFDownloader, so both resolve the same pdfs folder.
        this.storageDir = PDFDownloader.getStorageDirectory(context);
    }


    public boolean shouldDownloadPdf(String filename) {
        final String pdfFile = PDF_PREFIX + filename;
        // -1 is both the default when no record exists and the value written on deletion, so
        // either way the file counts as absent.
        long timeCreated = sharedPreferences.getLong(pdfFile, -1);
        if (timeCreated == -1) {
            Log.d(LOG_TAG, filename + " does not exist. Should download.");
            return true;
        } else {
            long now = System.currentTimeMillis();
            if (now - timeCreated > TIMEOUT) {
                Log.d(LOG_TAG, filename + " has expired. Should download.");
                deleteFileFromLocalStorage(filename);
                return true;
            } else {
                Log.d(LOG_TAG, filename + " is OK. Should load it from local storage.");
                return false;
            }
        }
    }

    public void storePdfFile(String filename) {
        final String pdfFile = PDF_PREFIX + filename;
        // commit writes synchronously, so the record is in place when this returns.
        sharedPreferences.edit().putLong(pdfFile, System.currentTimeMillis()).commit();
    }

    private void deleteFileFromLocalStorage(String filename) {
        // Resolves against the directory the downloader used.
        String fullPathFilename = storageDir + "/" + PDFDownloader.PDFS_DIR + "/" + filename;
        File fileToBeDeleted = new File(fullPathFilename);
        // Deletes only when the canonical path stays inside the pdfs folder, so a name such as
        // ../x cannot remove anything outside it. The record is reset either way.
        if (isInsideFolder(new File(storageDir, PDFDownloader.PDFS_DIR), fileToBeDeleted)) {
            fileToBeDeleted.delete();
            Log.d(LOG_TAG, filename + " is being deleted.");
        }
        final String pdfFile = PDF_PREFIX + filename;
        sharedPreferences.edit().putLong(pdfFile, -1).commit();
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling folder whose name merely starts with pdfs
            // from matching. An IOException during canonicalization counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
