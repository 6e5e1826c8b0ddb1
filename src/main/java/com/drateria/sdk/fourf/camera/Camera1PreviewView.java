package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface view that starts the camera preview once its surface exists; the camera itself is opened
 * and released elsewhere.
 */
public class Camera1PreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;

    private static final String TAG = Camera1PreviewView.class.getName();


    public Camera1PreviewView(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
        super(context);

        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);

        this.previewCallback = previewCallback;
    }

    /**
     * The display must be attached before starting preview, and frames are delivered through the
     * buffer callback, so a buffer must be queued elsewhere.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // create the surface and start camera preview
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

            mCamera.setPreviewCallbackWithBuffer(previewCallback);

        } catch (RuntimeException | IOException e) {
            onFatalError();
        }
    }

    /**
     * A preview that could not start is the module's fatal camera error.
     */
    protected void onFatalError() {
        FourFCameraIntegrationWrapper.fatalError();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        //do nothing for this implementation
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        //do nothing for this implementation
    }

}
