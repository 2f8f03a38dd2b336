/*
 * Tests Platform's context-backed services with the native stub loaded: init, package name,
 * downloading into the cache folder, and loading bitmaps from assets, files and HTTP. Before each
 * test Platform.context is reset to the application, and a loopback HttpServer serves the dot.png
 * asset at any path and a 404 under /missing; the server is stopped after each test.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private HttpServer server;
    private byte[] png;

    @BeforeClass
    public static void loadNativeStub() {
        System.loadLibrary("nativestub");
    }

    /** Serves the test asset dot.png (3x2) at every path on 127.0.0.1. */
    @Before
    public void setUp() throws Exception {
        // Reset here because packageNameIsTheAppsOrEmptyWithoutContext sets the context to null.
        Platform.context = RuntimeEnvironment.getApplication();
        try (InputStream in = Platform.context.getAssets().open("dot.png")) {
            png = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path not under /missing, since HttpServer routes to the
        // longest matching prefix.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends no body, so requests under /missing get a bare 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void initHandsTheAssetManagerToNativeCode() {
        Platform.init(Platform.context.getAssets());
        // The stub logs whether it received an asset manager, and this line is expected to be its
        // first.
        assertEquals("init assetManager=given", ShadowLog.getLogsForTag("NativeStub").get(0).msg);
    }

    @Test
    public void downloadReplacesTheFileInTheCacheFolder() throws Exception {
        File earlier = new File(Platform.context.getCacheDir(), "data.bin");
        // A larger file already in place must be replaced, so afterwards it holds exactly the
        // served PNG bytes.
        Files.write(earlier.toPath(), new byte[1000]);
        assertEquals(earlier.toString(), Platform.downloadFile(url("/data.bin"), "data.bin"));
        assertArrayEquals(png, Files.readAllBytes(earlier.toPath()));
        // A 404 yields null instead of a path.
        assertNull(Platform.downloadFile(url("/missing"), "data.bin"));
    }

    @Test
    public void packageNameIsTheAppsOrEmptyWithoutContext() {
        assertEquals("com.ixtatia.rescueassist.android", Platform.getPackageName());
        Platform.context = null;
        assertEquals("", Platform.getPackageName());
    }

    @Test
    public void loadBitmapFromAssetsFilesAndHttp() throws Exception {
        File file = new File(Platform.context.getCacheDir(), "dot.png");
        Files.write(file.toPath(), png);
        for (String path : List.of("dot.png", "file://asset/dot.png", file.toString(),
                "file://" + file, url("/pictures/dot.png"), url("/pictures/dot"))) {
            Bitmap bitmap = Platform.loadBitmap(path);
            assertEquals(path, 3, bitmap.getWidth());
            assertEquals(path, 2, bitmap.getHeight());
            assertEquals(path, Bitmap.Config.ARGB_8888, bitmap.getConfig());
            assertFalse(path, bitmap.isMutable());
        }
        // After the HTTP loads, the fetched bytes are expected to remain in the cache folder as
        // tempBitmap.png.
        assertArrayEquals(png, Files.readAllBytes(new File(Platform.context.getCacheDir(), "tempBitmap.png").toPath()));
        // A missing asset and a 404 URL both give null rather than throwing.
        assertNull(Platform.loadBitmap("missing.png"));
        assertNull(Platform.loadBitmap(url("/missing.png")));
    }
}
