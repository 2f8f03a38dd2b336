/*
 * Holds the app Context that this class and FileManager read, so it must be assigned before their
 * methods run. downloadFile streams a URL into the app cache directory. loadBitmap decodes an
 * image from an http URL, an asset or a file path. It returns an immutable ARGB_8888 copy, or null
 * on any failure.
 */
package org.alrofen.mini;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Platform {
    public static final String TAG = "Platform";
    /**
     * Null until assigned elsewhere; only getPackageName checks for null.
     */
    public static Context context = null;

    public static native void init(AssetManager assetManager);

    /**
     * Writes the response body to localName in the app cache directory, replacing any earlier file
     * of that name. Returns null when the download fails, including on an error response.
     */
    public static String downloadFile(String fileURL, String localName) {
        File file = new File(context.getCacheDir(), localName);
        try {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // try-with-resources closes both streams before the finally block disconnects. If
            // reading fails midway, the partly written file is left in place.
            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int len = in.read(buffer);
                    // read returns -1 at end of stream; zero is also treated as the end.
                    if (len <= 0) {
                        break;
                    }
                    out.write(buffer, 0, len);
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Log.v(TAG, fileURL + " downloaded to " + file.toString());
        return file.toString();
    }

    public static String getPackageName() {
        return context != null ? context.getPackageName() : "";
    }

    public static Bitmap loadBitmap(String path) {
        Bitmap source;
        if (path.startsWith("http://")) {
            // Keeps the URL's extension for the temp file, e.g. "…/logo.jpg" becomes
            // "tempBitmap.jpg". With no dot after the last slash it uses ".png". Each download
            // overwrites the same temp file.
            int suffixIndex = path.lastIndexOf(".");
            String suffix = ".png";
            if (suffixIndex > path.lastIndexOf("/")) {
                suffix = path.substring(suffixIndex);
            }
            Log.v(TAG, path + " Loading Bitmap with ext:" + suffix);
            path = downloadFile(path, "tempBitmap" + suffix);
        }
        // Null here means the download failed.
        if (path == null) {
            return null;
        }
        try {
            if (path.startsWith("file://asset/")) {
                String localname = path.substring("file://asset/".length());
                try (InputStream is = context.getAssets().open(localname, AssetManager.ACCESS_RANDOM)) {
                    source = BitmapFactory.decodeStream(is);
                }
            } else if (path.startsWith("file://") || path.startsWith("/")) {
                source = BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring("file://".length()) : path);
            } else {
                try (InputStream is = context.getAssets().open(path, AssetManager.ACCESS_RANDOM)) {
                    source = BitmapFactory.decodeStream(is);
                }
            }
            // The decoders return null for data they cannot decode.
            if (source == null) {
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "could not open " + path);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Copying gives callers one pixel format whatever the source's configuration was.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
        Log.v(TAG, path + " Local bitmap decoded:" + copy.getWidth() + "x" + copy.getHeight() + " Bytes:" + copy.getByteCount());
        return copy;
    }
}
