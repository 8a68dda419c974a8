/*
 * Holds an app-wide date format and the storage folders. getTempFolder nests inside
 * getPicturesFolder, so asking for it creates both folders as needed.
 */
package com.pridanor.selfie360;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application: date format shared with the backend and the folders the app writes to.
 */
public class Selfie360App extends Application {

    /** ISO 8601 in UTC, the form of the backend's dates. */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The app's folder in the shared pictures directory, created on demand: one sub-folder per
     * capture session, the GIFs beside them.
     */
    public static File getPicturesFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie360");
        // The result of mkdirs is not checked. It is false when the folder already exists, and the
        // folder is returned either way.
        folder.mkdirs();
        return folder;
    }

    /** Folder for share copies and new profile pictures, created on demand; callers delete it. */
    public static File getTempFolder() {
        File folder = new File(getPicturesFolder(), "temp");
        folder.mkdirs();
        return folder;
    }
}
