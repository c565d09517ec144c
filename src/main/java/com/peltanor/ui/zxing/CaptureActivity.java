/*
 * Runs a barcode scan: the camera preview is drawn on a SurfaceView, single preview frames go to a
 * background HandlerThread for decoding, and the first decoded barcode becomes the activity's
 * result. The camera starts only when the camera permission is held and the surface exists. For
 * that reason onResume, onRequestPermissionsResult and surfaceCreated each call startCamera, which
 * does nothing while a camera is open. Frames are asked for one at a time, and decode asks for the
 * next only after a frame yields nothing. onPause and surfaceDestroyed release the camera, and
 * onPause also ends the decode thread.
 */
package com.peltanor.ui.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.peltanor.ui.zxing.camera.open.OpenCameraInterface;
import com.peltanor.ui.zxing.result.ResultHandler;
import com.peltanor.ui.zxing.result.ResultHandlerFactory;
import com.peltanor.util.ALog;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The barcode scanner behind the "com.google.zxing.client.android.SCAN" intent. It shows the camera
 * preview, decodes preview frames on a background thread until a barcode is found, and returns its
 * text as the "SCAN_RESULT" extra (format in "SCAN_RESULT_FORMAT"). Without a camera, or without
 * the camera permission, it finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Request code of the camera permission prompt; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;

    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; startCamera is only called while it
     * is non-null.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only while open; closeCamera nulls it so startCamera can open it again.
     */
    private Camera camera;
    /**
     * Created in onResume and quit in onPause; decode runs on its looper.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1D barcodes (a VIN is Code 39) are read along the camera's long side.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more time on each frame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        multiFormatReader.setHints(hints);
        // Cancelled is the default, so a back press or any finish() before a barcode is read
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        decodeThread = new HandlerThread(TAG);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Without the permission, the camera waits for onRequestPermissionsResult; with it but no
        // surface yet, surfaceCreated starts the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        } else if (surfaceHolder != null) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        // Once decodeHandler is null, onPreviewFrame drops any late frame.
        decodeThread.quit();
        decodeThread = null;
        decodeHandler = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults counts as a denial, which ends the scan as cancelled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (surfaceHolder != null) {
                startCamera();
            }
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview display is gone, so the camera is released; a new surface reopens it through
        // surfaceCreated.
        surfaceHolder = null;
        closeCamera();
    }

    private void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = OpenCameraInterface.openCamera();
            // With no camera opened, the scan ends with the default RESULT_CANCELED.
            if (camera == null) {
                finish();
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Asks for a single frame; decode asks again after each frame without a barcode.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            ALog.logWarning(TAG, "Could not open the camera: " + e);
            // Releases a camera opened before the failure, then finishes as cancelled.
            closeCamera();
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Hands each preview frame to the decode thread; the next frame is asked for only after this one
     * was decoded without a result.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // A frame dropped here asks for no further frame.
        if (decodeHandler == null || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        // Only the first width*height bytes, the luminance plane, are read; for a 640x480 frame
        // that is 307200 bytes, and the colour data after them is ignored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no barcode in this frame
        } finally {
            // Resets the reader after every frame, decoded or not.
            multiFormatReader.reset();
        }
        final Result result = rawResult;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, where camera is opened and closed, so a camera closed
                // meanwhile is null and gets no new request.
                if (result != null) {
                    handleDecode(result);
                } else if (camera != null) {
                    camera.setOneShotPreviewCallback(CaptureActivity.this);
                }
            }
        });
    }

    /**
     * Returns the barcode to the activity that asked for the scan.
     */
    private void handleDecode(Result rawResult) {
        // A result that comes after the activity began finishing is ignored.
        if (isFinishing()) {
            return;
        }
        ResultHandler resultHandler = ResultHandlerFactory.createResultHandler(this, rawResult);
        setTitle(resultHandler.getTitleResId());
        // The reply keeps the scan intent's action and uses the extra names that
        // IntentIntegrator.parseActivityResult reads.
        Intent intent = new Intent(getIntent().getAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("SCAN_RESULT", rawResult.getText());
        intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
