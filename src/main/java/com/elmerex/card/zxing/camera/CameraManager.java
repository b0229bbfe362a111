/*
 * Drives the legacy android.hardware.Camera for the scanner through one static instance that get
 * returns, null before init. openDriver opens and configures the camera and starts the preview,
 * and closeDriver stops and releases it. Each requestPreviewFrame call delivers exactly one frame,
 * so the decoder must ask again after every frame. stopPreview clears both the camera callback and
 * the stored handler, so no frame arrives after stopping.
 */
package com.elmerex.card.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the back camera of the scan screen: opens it on the screen's surface, shows its preview and
 * hands single preview frames (NV21, preview width x height) to the decoder.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private final OneShotCallback previewCallback = new OneShotCallback();
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private boolean previewing;

    public static void init(Context context) {
        // Rebuilt when the context changes; the new instance starts with no camera open.
        if (cameraManager == null || cameraManager.context != context) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera with the holder as its preview display and starts the preview.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() without an id opens the first back-facing camera and returns null when
            // the device has none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            // Continuous-picture focus is set only where supported, because setParameters rejects
            // unsupported values.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            boolean portrait = context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            // 90° turns the landscape sensor image upright on a portrait screen. It rotates only
            // the on-screen preview, not the frame bytes.
            camera.setDisplayOrientation(portrait ? 90 : 0);
        }
        // Read on every call, so the width and height sent with each frame match the current
        // preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Also runs when the camera is already open, so a new surface can be attached.
        camera.setPreviewDisplay(holder);
        startPreview();
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // The pending callback and handler are cleared first, so a frame requested before
            // stopping is never delivered.
            camera.setOneShotPreviewCallback(null);
            previewCallback.handler = null;
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Asks for the next preview frame; it is sent to handler as message what with
     * arg1 = frame width, arg2 = frame height, obj = the frame bytes.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.handler = handler;
            previewCallback.what = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** Passes one frame to the handler that asked for it, then waits for the next request. */
    private final class OneShotCallback implements Camera.PreviewCallback {
        Handler handler;
        int what;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler target = handler;
            // handler is cleared before sending, so a frame that arrives without a new request is
            // dropped.
            handler = null;
            if (target != null) {
                // Frames keep the sensor orientation and the preview size, for example 1920 x
                // 1080, whatever the display rotation.
                target.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    }
}
