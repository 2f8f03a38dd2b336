/*
 * Runs the Java side once in a Robolectric activity, printing each result instead of asserting it.
 * After setting Platform's context and initialising native code, it reads the package name,
 * resources and folders, requests permissions, downloads from and loads bitmaps through a loopback
 * HTTP server serving the dot.png asset, and finally runs a capture on a shaped shadow camera. The
 * steps share the activity, the context and the server, which is stopped once the bitmap loop is
 * done.
 */
package org.alrofen.mini;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import com.ixtatia.rescueassist.android.R;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host's part and calls every job once, printing what each gave back. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Routing the shadow log to standard output makes the native stub's lines appear among the
        // printed results.
        ShadowLog.stream = System.out;
        // Set first, since the Platform and FileManager calls below read it.
        Platform.context = activity;
        System.loadLibrary("nativestub");
        Platform.init(activity.getAssets());

        System.out.println("package name: " + Platform.getPackageName());
        System.out.println("app resources: " + activity.getTitle() + ", icon " + activity.getApplicationInfo().icon
                + ", theme " + activity.getResources().getResourceEntryName(R.style.UnityThemeSelector));
        System.out.println("folders: " + FileManager.dataDir() + " and " + FileManager.cacheDir());

        // Camera is granted beforehand, so the printed request should list only RECORD_AUDIO, as
        // PermissionRequesterTest expects.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.CAMERA);
        PermissionRequester.addPermissionToRequest(Manifest.permission.RECORD_AUDIO);
        PermissionRequester.requestPermissions(activity);
        System.out.println("permissions asked for: " + String.join(", ",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        byte[] png;
        try (InputStream in = activity.getAssets().open("dot.png")) {
            png = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, which is read back to build the site URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        String download = Platform.downloadFile(site + "/copy.png", "copy.png");
        System.out.println("download: " + download + ", " + new File(download).length() + " bytes");

        File file = new File(FileManager.cacheDir(), "dot.png");
        Files.write(file.toPath(), png);
        for (String path : new String[] {"dot.png", "file://asset/dot.png", file.toString(),
                "file://" + file, site + "/dot.png", "nothing.png"}) {
            Bitmap bitmap = Platform.loadBitmap(path);
            System.out.println("bitmap " + path + ": " + (bitmap == null ? "null"
                    : bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig()));
        }
        server.stop(0);

        // The device's camera: 320x240, 640x480 and 1280x720, recording at 16:9.
        Camera device = Camera.open(0);
        Camera.Parameters params = device.getParameters();
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        params.set("preferred-preview-size-for-video", "1280x720");
        device.setParameters(params);
        device.release();
        Capture capture = new Capture();
        // The requested 1000x700 at 25 fps is not among the listed sizes and rates, so start has
        // to fit them to what the camera offers.
        capture.start(1000, 700, 25, true);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // Two frames go through the preview callback, so the stub should log one line for each.
        shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        capture.stop();
        // The camera was taken from the field before stop, so its release can still be checked
        // afterwards.
        System.out.println("camera released: " + shadowOf(camera).isReleased());
    }
}
