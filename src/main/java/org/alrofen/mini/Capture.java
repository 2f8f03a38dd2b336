/*
 * Opens camera 0 and matches the requested preview size, frame rate and focus mode against what
 * the camera supports, sorting the supported lists to pick the closest match when an exact one is
 * missing. The chosen settings go to native code through onPreviewChange before the preview
 * starts. Each preview frame then reaches native onPreviewFrame, because the object registers
 * itself as the preview callback and renders into its own SurfaceTexture. start must run before
 * any frame arrives, and stop releases the camera.
 */
package org.alrofen.mini;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Capture implements Camera.PreviewCallback {
    public static final String TAG = "Capture";
    public long callback = 0;
    private Camera camera;
    private SurfaceTexture surfTex;
    /**
     * Passed as the texture name when start builds the SurfaceTexture.
     */
    int MAGIC_TEXTURE_ID = 10;

    /**
     * Orders sizes by how close their aspect ratio is to the target, and breaks ties by distance
     * from the target pixel count, so after sorting the best size comes first. Example with target
     * 16:9 and 921600 pixels: 1920x1080 has the same aspect ratio and a pixel offset of 1152000,
     * while 640x480 is off in aspect by 0.444, so 1920x1080 ranks first.
     */
    private static class CameraSizeComparator implements Comparator<Camera.Size> {
        private double targetAspectRatio;
        private int targetPixels;

        private CameraSizeComparator(double aspectRatio, int pixels) {
            this.targetPixels = pixels;
            this.targetAspectRatio = aspectRatio;
        }

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            double leftAspectOffset = Math.abs(aspectRatio(lhs) - this.targetAspectRatio);
            double rightAspectOffset = Math.abs(aspectRatio(rhs) - this.targetAspectRatio);
            if (leftAspectOffset < rightAspectOffset) {
                return -1;
            }
            if (leftAspectOffset > rightAspectOffset) {
                return 1;
            }
            int leftPixelOffset = Math.abs((lhs.height * lhs.width) - this.targetPixels);
            int rightPixelOffset = Math.abs((rhs.height * rhs.width) - this.targetPixels);
            return leftPixelOffset - rightPixelOffset;
        }
    }

    /**
     * Ranks ranges by the summed distance of their min and max from the target. Example with
     * target {30000,30000}: {24000,30000} sums to 6000 and beats {15000,30000} at 15000.
     */
    private static class FPSRangeComparator implements Comparator<int[]> {
        private int[] targetRange;

        private FPSRangeComparator(int[] range) {
            this.targetRange = range;
        }

        @Override
        public int compare(int[] lhs, int[] rhs) {
            int leftMinOffset = Math.abs(lhs[0] - this.targetRange[0]);
            int leftMaxOffset = Math.abs(lhs[1] - this.targetRange[1]);
            int rightMinOffset = Math.abs(rhs[0] - this.targetRange[0]);
            int rightMaxOffset = Math.abs(rhs[1] - this.targetRange[1]);
            int result = (leftMinOffset + leftMaxOffset) - (rightMinOffset + rightMaxOffset);
            // Only on equal sums does it compare min distances, and only if those also tie does it
            // compare max distances.
            if (result == 0 && (result = leftMinOffset - rightMinOffset) == 0) {
                result = leftMaxOffset - rightMaxOffset;
            }
            return result;
        }
    }

    private static double aspectRatio(Camera.Size sz) {
        return (double) sz.width / sz.height;
    }

    public static boolean isInList(List<String> items, String target) {
        for (String item : items) {
            if (item.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arrays.equals compares contents, because List.contains on int arrays would compare
     * references and never match a newly built array.
     */
    public static boolean isInList(List<int[]> items, int[] target) {
        for (int[] item : items) {
            if (Arrays.equals(item, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the camera's list in place and returns its head. The aspect ratio comes from preferred
     * and the pixel target from requested. An empty list throws.
     */
    private Camera.Size getBestPreviewSize(List<Camera.Size> supported, Camera.Size preferred, Camera.Size requested) {
        int desiredPixels = requested.width * requested.height;
        Collections.sort(supported, new CameraSizeComparator(aspectRatio(preferred), desiredPixels));
        return supported.get(0);
    }

    private int[] getBestFPS(List<int[]> supported, int[] requested) {
        Collections.sort(supported, new FPSRangeComparator(requested));
        return supported.get(0);
    }

    public void start(int width, int height, int fps, boolean useAutoFocus) {
        this.camera = Camera.open(0);
        Camera.Size previewSize = this.camera.new Size(width, height);
        // Asks for a fixed rate: both minimum and maximum equal fps. The camera gives ranges in
        // frames per second times 1000.
        int[] requestedFPS = {fps * 1000, fps * 1000};
        Camera.Parameters params = this.camera.getParameters();
        List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
        // Camera.Size.equals compares width and height, so contains finds an exact match.
        if (!supportedSizes.contains(previewSize)) {
            // Non-positive dimensions only shape the pixel target: 0x0 becomes 640x480, giving
            // 307200.
            if (previewSize.width < 1) {
                previewSize.width = 640;
            }
            if (previewSize.height < 1) {
                previewSize.height = 480;
            }
            Camera.Size preferred = params.getPreferredPreviewSizeForVideo();
            previewSize = getBestPreviewSize(supportedSizes, preferred, previewSize);
            Log.d(TAG, String.format("Requested image size not available falling back to: %d %d", previewSize.width, previewSize.height));
        }
        List<int[]> supportedFPS = params.getSupportedPreviewFpsRange();
        int[] targetFPS;
        if (!isInList(supportedFPS, requestedFPS)) {
            targetFPS = getBestFPS(supportedFPS, requestedFPS);
            Log.d(TAG, String.format("Requested FPS(%d %d) not available falling back to: %d %d", requestedFPS[0], requestedFPS[1], targetFPS[0], targetFPS[1]));
        } else {
            targetFPS = requestedFPS;
        }
        // useAutoFocus ends up reporting what was actually set. It becomes false when autofocus
        // was asked for but neither mode exists, and true when fixed focus was asked for but
        // neither fixed mode exists.
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (useAutoFocus) {
            if (isInList(supportedFocusModes, "continuous-video")) {
                params.setFocusMode("continuous-video");
            } else if (isInList(supportedFocusModes, "auto")) {
                params.setFocusMode("auto");
            } else {
                Log.d(TAG, "Camera does not support autofocus in videos");
                useAutoFocus = false;
            }
        } else if (isInList(supportedFocusModes, "fixed")) {
            params.setFocusMode("fixed");
        } else if (isInList(supportedFocusModes, "infinity")) {
            params.setFocusMode("infinity");
        } else {
            Log.d(TAG, "Camera does not support fixed autofocus in videos");
            useAutoFocus = true;
        }
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPreviewFpsRange(targetFPS[0], targetFPS[1]);
        this.camera.setParameters(params);
        // Reports the maximum of the range in whole fps: {15000,30000} gives 30. It is called
        // before startPreview, so native code knows the format before the first frame.
        onPreviewChange(previewSize.width, previewSize.height, targetFPS[1] / 1000, useAutoFocus);
        this.surfTex = new SurfaceTexture(this.MAGIC_TEXTURE_ID);
        try {
            this.camera.setPreviewTexture(this.surfTex);
            this.camera.setPreviewCallback(this);
            this.camera.startPreview();
            Log.d(TAG, "Camera started.");
        } catch (IOException ioe) {
            // The camera stays open here, and stop still releases it.
            throw new RuntimeException("setPreviewTexture failed", ioe);
        }
    }

    public void stop() {
        if (this.camera != null) {
            // Clearing the callback first keeps frames from reaching native code while the camera
            // is being torn down. The null check lets stop run before start or twice.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        Log.d(TAG, "Camera stopped.");
    }

    @Override
    public native void onPreviewFrame(byte[] data, Camera cam);

    public native void onPreviewChange(int width, int height, int fps, boolean autoFocus);
}
