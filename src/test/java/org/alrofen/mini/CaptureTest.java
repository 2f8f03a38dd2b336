/*
 * Drives Capture against Robolectric's shadow camera and checks which preview size, fps range and
 * focus mode it picks, plus the lines a native stub library logs under the NativeStub tag. Each
 * test first shapes camera 0's parameters through device(), then calls start and reads back the
 * Parameters object device() returned, along with the log. The After hook stops capture after
 * every test, including tests that already stopped it, so stop has to cope with being called
 * again.
 */
package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final Capture capture = new Capture();

    @BeforeClass
    public static void loadNativeStub() {
        // Loaded once per class; the stub's native methods report each call to the Android log
        // under the NativeStub tag, which nativeLog reads.
        System.loadLibrary("nativestub");
    }

    @After
    public void stopCapture() {
        capture.stop();
    }

    /** Camera 0 reports 320x240, 640x480, 1280x720 and 1920x1080, as a device would. */
    private static Camera.Parameters device(String fpsRanges, String... focusModes) {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // The two added sizes join those the shadow already reports, and the preferred video size
        // is set to the 16:9 entry so the aspect test has something to favour.
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        shadowOf(params).addSupportedPreviewSize(1920, 1080);
        params.set("preferred-preview-size-for-video", "1280x720");
        // Ranges use the Camera API's scale of frames per second times 1000, so (30000,30000) is a
        // fixed 30 fps.
        params.set("preview-fps-range-values", fpsRanges);
        shadowOf(params).setSupportedFocusModes(focusModes);
        camera.setParameters(params);
        camera.release();
        return params;
    }

    private static List<String> nativeLog() {
        return ShadowLog.getLogsForTag("NativeStub").stream().map(item -> item.msg).toList();
    }

    private Camera camera() {
        // Capture keeps its camera in a private field named camera; the tests read it by
        // reflection to inspect the shadow.
        return ReflectionHelpers.getField(capture, "camera");
    }

    @Test
    public void startKeepsWhatTheDeviceSupports() {
        Camera.Parameters params = device("(15000,30000),(30000,30000)", "auto", "continuous-video");
        capture.start(640, 480, 30, true);
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        // For 30 fps the fixed range (30000,30000) is expected, not the wider (15000,30000) that
        // also contains 30.
        assertArrayEquals(new int[] {30000, 30000}, range);
        assertEquals("continuous-video", params.getFocusMode());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(List.of("onPreviewChange 640x480 fps=30 autoFocus=true"), nativeLog());
    }

    @Test
    public void startFitsSizeByAspectThenPixelsAndTheClosestFpsRange() {
        Camera.Parameters params = device("(15000,30000),(24000,30000),(30000,30000)", "auto");
        // 700x500 is nearest 640x480 in pixels, but the preferred video size is 16:9.
        capture.start(700, 500, 25, true);
        assertEquals(1280, params.getPreviewSize().width);
        assertEquals(720, params.getPreviewSize().height);
        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        // For 25 fps, (24000,30000) is the closest of the three ranges whether measured by its
        // lower bound (1 away, against 10 and 5) or by both ends (6, against 15 and 10).
        assertArrayEquals(new int[] {24000, 30000}, range);
        assertEquals("auto", params.getFocusMode());
        // The log reports what was set, 1280x720 and the chosen range's upper bound of 30, not the
        // requested 700x500 at 25.
        assertEquals(List.of("onPreviewChange 1280x720 fps=30 autoFocus=true"), nativeLog());
    }

    @Test
    public void focusFallsBackAndReportsWhatTheDeviceAllows() {
        Camera.Parameters params = device("(30000,30000)", "fixed");
        capture.start(640, 480, 30, true);
        capture.stop();
        capture.start(640, 480, 30, false);
        assertEquals("fixed", params.getFocusMode());
        capture.stop();
        params = device("(30000,30000)", "auto", "infinity");
        capture.start(640, 480, 30, false);
        // Asking for no autofocus selects infinity when the device offers it.
        assertEquals("infinity", params.getFocusMode());
        capture.stop();
        device("(30000,30000)", "auto");
        capture.start(640, 480, 30, false);
        // The four lines follow the four starts in order; the first says false though true was
        // asked, as only fixed focus exists, and the last says true though false was asked, as
        // auto is the only mode offered.
        assertEquals(Arrays.asList(
                "onPreviewChange 640x480 fps=30 autoFocus=false",
                "onPreviewChange 640x480 fps=30 autoFocus=false",
                "onPreviewChange 640x480 fps=30 autoFocus=false",
                "onPreviewChange 640x480 fps=30 autoFocus=true"), nativeLog());
    }

    @Test
    public void framesReachNativeCode() {
        device("(30000,30000)", "auto");
        capture.start(640, 480, 30, true);
        // Buffers of any length are passed on, even 3 bytes; subList(1, 3) skips the
        // onPreviewChange line that start logged.
        shadowOf(camera()).invokePreviewCallback(new byte[460800]);
        shadowOf(camera()).invokePreviewCallback(new byte[3]);
        assertEquals(Arrays.asList("onPreviewFrame 460800 bytes", "onPreviewFrame 3 bytes"),
                nativeLog().subList(1, 3));
    }

    @Test
    public void stopReleasesTheCameraAndClearsTheCallback() {
        // Stopping before any start must not fail.
        capture.stop();
        device("(30000,30000)", "auto");
        capture.start(640, 480, 30, true);
        Camera camera = camera();
        capture.stop();
        capture.stop();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        // A late callback on the released camera must not reach native code, so the log still
        // holds only the start line.
        shadowOf(camera).invokePreviewCallback(new byte[3]);
        assertEquals(1, nativeLog().size());
    }
}
