/*
 * A SurfaceView that shows the camera's preview: it registers itself as its holder's callback,
 * starts the preview when the surface is created or changed and stops it when the surface is
 * destroyed. The camera can be swapped with setCamera, and with no camera set every callback does
 * nothing.
 */
package com.pelrodex.seawolf.share;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows what the camera sees
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Turns the preview to the orientation of the screen
     */
    public void setCameraDisplayOrientation(Activity activity) {
        if (camera == null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads the orientation of camera 0. The display rotation constant, 0 to 3, indexes
        // degrees; for a sensor at 90 and rotation 1, screen is 90, and (90 - 90 + 360) % 360 = 0.
        Camera.getCameraInfo(0, info);
        int[] degrees = {0, 90, 180, 270};
        int screen = degrees[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
        camera.setDisplayOrientation((info.orientation - screen + 360) % 360);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error while starting the camera preview: " + e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Sets the same holder again and restarts the preview on each surface change.
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) camera.stopPreview();
    }
}
