/*
 * Returns the app-specific external files and cache paths, creating each directory if it is
 * absent. Depends on Platform.context being set.
 */
package org.alrofen.mini;

import android.util.Log;

import java.io.File;

public class FileManager {
    public static final String TAG = "Platform::FileManager";

    private static boolean createDirIfNotExists(File folder) {
        // A failure is only logged, and the callers return the path anyway.
        if (folder.exists() || folder.mkdirs()) {
            return true;
        }
        Log.e(TAG, "Problem creating folder");
        return false;
    }

    public static String dataDir() {
        File datadir = Platform.context.getExternalFilesDir(null);
        createDirIfNotExists(datadir);
        return datadir.toString();
    }

    public static String cacheDir() {
        File cachedir = Platform.context.getExternalCacheDir();
        createDirIfNotExists(cachedir);
        return cachedir.toString();
    }
}
