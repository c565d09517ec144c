package com.peltanor.ui.zxing.camera.open;

import android.hardware.Camera;

import com.peltanor.util.ALog;

/**
 * Abstraction to the Camera service.
 */
public final class OpenCameraInterface {

    private static final String TAG = OpenCameraInterface.class.getName();

    private OpenCameraInterface() {
    }

    /**
     * Opens and returns the first back-facing camera, or, failing that, the first camera available (if any).
     *
     * @return handle to the opened {@link android.hardware.Camera}, or null if there are no cameras
     */
    public static Camera openCamera() {
        // Returns null when the device reports no cameras; callers must handle that.
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            ALog.logWarning(TAG, "No cameras!");
            return null;
        }
        int index = 0;
        // Stops at the first back-facing camera. If none faces back, index ends equal to
        // numCameras.
        while (index < numCameras) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            index++;
        }

        if (index < numCameras) {
            ALog.logInfoTag(TAG, "Opening camera #" + index);
            return Camera.open(index);
        } else {
            // No back-facing camera was found, so camera 0 is opened whichever way it faces.
            ALog.logInfoTag(TAG, "No camera facing back; returning camera #0");
            return Camera.open(0);
        }
    }

}
