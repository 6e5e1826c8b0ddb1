/*
 * Wraps the legacy android.hardware.Camera API so the FourF library can drive a rear camera and
 * receive its preview frames and full-resolution JPEGs. The constructor picks the first
 * back-facing camera. Callers then run openCamera, setPreviewHolder, setPreviewResolution and
 * completeInit; completeInit adds a Camera1PreviewView whose surface starts the preview with this
 * object as the buffered frame callback. Each frame goes to
 * FourFCameraIntegrationWrapper.processPreviewFrame and its buffer is handed back to the camera.
 * Most camera calls are posted to a main-looper Handler through
 * AndroidHelper.runWithHandlerAndWait, and many failures are reported through
 * FourFCameraIntegrationWrapper.fatalError.
 */
package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera control class, wraps Camera playing a role of a bridge of sorts between the camera and the FourF library.
 */
public class FourFCamera1 implements IFourFCamera, Camera.PreviewCallback {

    private static final String LOGTAG = FourFCamera1.class.getSimpleName();

    /**
     * Field of view in degrees, returned when no camera is open or its parameters can't be read.
     */
    private static final float DEFAULT_FOV = 62.0f;

    private Camera mCamera;
    private Context mContext;
    /**
     * Held weakly so the camera does not keep the layout alive; setPreviewHolder must run before
     * completeInit and setPreviewResolution, which call get() on it.
     */
    private WeakReference<AspectRatioSafeFrameLayout> mPreviewHolderRef;

    /**
     * Chosen once in the constructor by getBestCameraIdx and reused by every openCamera.
     */
    private int mCameraIndx;    // Which camera to use, back or front
    /**
     * Stays 0 until openCamera reads the sensor orientation.
     */
    private int mRotation;     // Rotation of the camera image. Get this from Camera.CameraInfo.orientation
    /**
     * Reapplied by startPreviewFrames and after each picture; openCamera overwrites it from
     * SupportDefinition.disableTorch.
     */
    private String mFlashMode = Camera.Parameters.FLASH_MODE_TORCH;

    /**
     * Single preview buffer sized in setPreviewResolution; onPreviewFrame returns it to the camera
     * after each frame.
     */
    private byte[] bufferRgb;

    /**
     * Bound to the main looper so the camera is opened, configured and released on one thread.
     */
    private Handler mainHandler;

    /**
     * Throws FourFCameraException with code 2 when the device has no readable back-facing camera.
     */
    public FourFCamera1(Context context) throws FourFCameraException {
        mContext = context;

        mainHandler = new Handler(mContext.getMainLooper());

        mCameraIndx = getBestCameraIdx();
    }

    /**
     * Linear scan that breaks at the first back-facing camera; if the loop ends without a break
     * idx equals cameraCount. Example: front camera at 0 and back camera at 1 returns 1.
     */
    private static int getBestCameraIdx() throws FourFCameraException {
        int idx;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();
        for (idx = 0; idx < cameraCount; idx++) {
            try {
                Camera.getCameraInfo(idx, cameraInfo);

                if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK))
                    break;
            } catch (RuntimeException e) {
                // Skip cameras whose info can't be read
            }
        }

        // Also covers zero cameras, where the loop never runs and idx is 0.
        if (idx < cameraCount)
            return idx;
        else
            throw new FourFCameraException(2, "No rear facing camera found");
    }

    /**
     * Get current angle of view corresponding to current zoom setting and resolution
     */
    private static float getCurrentHorizontalViewAngle(Camera camera) {
        // Example with 60° and 45° reported angles, 1280x720 preview and zoom ratio 100:
        // sensorRatio is tan 30° / tan 22.5° ≈ 1.39, below the preview ratio 1.78, so hAngle stays
        // 60° and 60° is returned. A zoom ratio of 200 scales tan 30° by 100/200 and gives about
        // 32.2°.
        try {
            Camera.Parameters p = camera.getParameters();

            // Get zoom ratio
            int zoomRatio = 100;
            // Zoom ratios are in hundredths, so 100 means no zoom and is the default when the list
            // is absent.
            if (p.getZoomRatios() != null) {
                zoomRatio = p.getZoomRatios().get(p.getZoom());
            }

            // Get aspect ratio
            Camera.Size preSize = p.getPreviewSize();
            double aspectRatio = (double) preSize.width / preSize.height;

            double hva = p.getHorizontalViewAngle();
            double vva = p.getVerticalViewAngle();

            // Swaps the two angles so hva always holds the larger one, whichever axis the driver
            // reported it on.
            if (hva < vva) {
                // No idea which one is reported correctly!
                hva = p.getVerticalViewAngle();
                vva = p.getHorizontalViewAngle();
            }
            // Calculate all the needed variables
            double diagAngle = Math.toRadians(hva / 2.0);
            double vertAngle = Math.toRadians(vva / 2.0);
            double sensorRatio = Math.tan(diagAngle) / Math.tan(vertAngle);

            // Horizontal angle in radians, narrowed by the preview aspect ratio when the sensor is wider
            double hAngle = (sensorRatio > aspectRatio)
                    ? Math.atan(aspectRatio * Math.tan(Math.toRadians(vva) / 2.0)) * 2.0
                    : Math.toRadians(hva);

            // Preview narrower than the sensor. Example with 60° and 30°: sensorRatio ≈ 2.15
            // exceeds 1.78, so hAngle is 2·atan(1.78·tan 15°) ≈ 50.9°.
            double tanFovZoomed = Math.tan(hAngle / 2.0);
            double tanFovUnzoomed = tanFovZoomed * 100.0 / zoomRatio;
            double fovUnzoomedRadians = Math.atan(tanFovUnzoomed);
            float fovUnzoomed = (float) Math.toDegrees(fovUnzoomedRadians * 2.0);
            return fovUnzoomed;
        } catch (RuntimeException e) {
            // Any parameter failure, such as an empty or short zoom list, falls back to the
            // default angle.
            return DEFAULT_FOV;
        }
    }

    /**
     * Sets FOCUS_MODE_AUTO and starts an autofocus; only a successful focus takes the picture. A
     * failed focus calls this method again after 300 ms with a fresh callback, with no limit on
     * retries. With no open camera it reports a fatal error immediately.
     */
    private void handleTakePicture() {
        if (mCamera != null) {

            Camera.ShutterCallback on_shutter = new Camera.ShutterCallback() {

                public void onShutter() {
                }
            };

            Camera.PictureCallback on_camera_data = new Camera.PictureCallback() {

                public void onPictureTaken(byte[] data, Camera camera) {

                    // Provide picture image data as a JPEG
                    try {
                        // A failure in the JPEG consumer is ignored so the preview still restarts
                        // below.
                        FourFCameraIntegrationWrapper.sendFullFrame(data, -1.f);
                    } catch (Exception ignored) {
                    }

                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFlashMode(mFlashMode);
                        mCamera.setParameters(parameters);

                        // The camera stops its preview after takePicture, so preview frames resume
                        // only after this startPreview.
                        mCamera.startPreview();
                    } catch (Exception e) {
                        FourFCameraIntegrationWrapper.fatalError();
                    }
                }
            };

            android.hardware.Camera.AutoFocusCallback autoFocusCallback = new android.hardware.Camera.AutoFocusCallback() {
                // Guards against repeated focus callbacks on the same request triggering a second
                // takePicture.
                boolean done_autofocus = false;

                public void onAutoFocus(boolean success, Camera camera) {
                    if (done_autofocus)
                        return;

                    if (success) {

                        // Success
                        done_autofocus = true;

                        // Final shot

                        try {
                            mCamera.takePicture(on_shutter, null, on_camera_data);
                        } catch (Exception e) {
                            FourFCameraIntegrationWrapper.fatalError();
                        }
                    } else {
                        // Fail, try again in a few moments

                        if (!mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleTakePicture();
                            }
                        }, 300)) {
                            // Runnable could not be queued, retry right away
                            handleTakePicture();
                        }
                    }
                }
            };

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(parameters);
                mCamera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                FourFCameraIntegrationWrapper.fatalError();
            }
        } else {
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Callbacks are cleared before stopPreview and release so no frame reaches onPreviewFrame for
     * a released camera. Nulling mCamera turns later null-guarded calls into no-ops.
     */
    public void closeCamera() {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                if (mCamera != null) {
                    mCamera.setErrorCallback(null);
                    // Stop the camera, releasing any extra threads, if no stopped already
                    mCamera.setPreviewCallback(null);
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (RuntimeException e) {
                FourFCameraIntegrationWrapper.fatalError();
            }
        }, mainHandler);

    }

    /**
     * Needs openCamera and setPreviewHolder first; the added view starts the preview only once its
     * surface exists. If the layout has been collected, no view is added.
     */
    @Override
    public void completeInit() {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                AspectRatioSafeFrameLayout ref = mPreviewHolderRef.get();
                if (ref != null)
                    ref.addView(new Camera1PreviewView(mContext, mCamera, this));

            } catch (RuntimeException e) {
                FourFCameraIntegrationWrapper.fatalError();
            }
        }, mainHandler);

    }

    /**
     * Recomputed from the live parameters on every call, so it tracks zoom and preview-size
     * changes.
     */
    public float getFov() {
        if (mCamera != null) {
            return getCurrentHorizontalViewAngle(mCamera);
        }

        return DEFAULT_FOV;
    }

    /**
     * Fixed capability answers for this camera: no distance-from-focus or manual focus, and
     * fixed-focus requests fall back to autofocus.
     */
    @Override
    public float getMinimumFocusDistance() {
        return -1.0f;
    }

    @Override
    public boolean getAutoFocusReliable() {
        return true;
    }

    public boolean getDistanceFromFocusCapable() {
        return false;
    }

    public boolean getDistanceFromFocusAccurate() {
        return false;
    }

    public boolean getManualFocusCapable() {
        return false;
    }

    /**
     * Flattens the supported picture sizes into width,height pairs; for 4000x3000 and 1920x1080 it
     * returns [4000, 3000, 1920, 1080]. Runs on the caller's thread and needs an open camera.
     */
    public int[] getFullResolutionList() {
        List<Camera.Size> size = mCamera.getParameters().getSupportedPictureSizes();

        int[] poss_comp = new int[size.size() * 2];

        for (int i = 0; i < size.size(); i++) {
            Camera.Size size_item = size.get(i);
            poss_comp[i * 2 + 0] = size_item.width;
            poss_comp[i * 2 + 1] = size_item.height;
        }

        return poss_comp;
    }

    /**
     * Same flattening for preview sizes, for choosing the argument of setPreviewResolution.
     */
    public int[] getPreviewResolutionList() {
        List<Camera.Size> size = mCamera.getParameters().getSupportedPreviewSizes();

        int[] poss_comp = new int[size.size() * 2];

        for (int i = 0; i < size.size(); i++) {
            Camera.Size size_item = size.get(i);
            poss_comp[i * 2 + 0] = size_item.width;
            poss_comp[i * 2 + 1] = size_item.height;
        }

        return poss_comp;
    }

    public int getRotation() {
        return mRotation;
    }

    /**
     * Frames land in buffers queued by addCallbackBuffer; with one buffer, frames that arrive
     * while it is out are dropped. Exceptions are swallowed so the buffer is always re-queued.
     */
    public void onPreviewFrame(byte[] bytes, Camera camera) {

        try {
            FourFCameraIntegrationWrapper.processPreviewFrame(bytes);
        } catch (RuntimeException ignored) {
        }

        try {
            mCamera.addCallbackBuffer(bytes);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Display orientation follows the sensor; the JPEG rotation is (orientation + 270) % 360, e.g.
     * a sensor at 90 gives 0 and one at 270 gives 180. Continuous-video focus serves the preview
     * until handleTakePicture switches to auto.
     */
    public void openCamera() {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraIndx, info);

                mCamera = Camera.open(mCameraIndx);

                // Rotation follows the orientation of the camera sensor
                mRotation = info.orientation % 360;
                mCamera.setDisplayOrientation(mRotation);

                if (SupportDefinition.disableTorch)
                    mFlashMode =  Camera.Parameters.FLASH_MODE_OFF;
                else
                    mFlashMode =  Camera.Parameters.FLASH_MODE_TORCH;

                Camera.Parameters parameters = mCamera.getParameters();

                parameters.setFlashMode(mFlashMode);
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                parameters.setRotation((mRotation + 270) % 360);

                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                FourFCameraIntegrationWrapper.fatalError();
            }
        }, mainHandler);


    }

    /**
     * Example: left 0.25, width 0.5, top 0, height 1 gives the rect (-500, -1000, 500, 1000) with
     * weight 1. The same area is used for focus when the camera supports focus areas. Runs on the
     * caller's thread and does nothing unless SupportDefinition.use_metering_areas() allows it.
     */
    public void setExposureRegion(float left, float top, float width, float height) {
        if (!SupportDefinition.use_metering_areas()) return;
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();

                int maxRegions = Math.max(params.getMaxNumMeteringAreas(), params.getMaxNumFocusAreas());
                if (maxRegions > 0) {

                    // Camera coordinates are in units from -1000 to 1000, with zero being the center of the image
                    // To make this easier we instead use units on the range of 0 to 1 here,
                    // i.e. in these units x 0.5 corresponds to center of image
                    //  Thus for left/top coordinates we need to subtract 1000 from these units to be on the same range
                    //  And for width/heights we need to multiply by 2000 to be on the same scale
                    int leftCameraUnits = (int) (left * 2000) - 1000;
                    int topCameraUnits = (int) (top * 2000) - 1000;
                    int rightCameraUnits = (int) ((left + width) * 2000) - 1000;
                    int bottomCameraUnits = (int) ((top + height) * 2000) - 1000;

                    Rect area = new Rect(leftCameraUnits, topCameraUnits, rightCameraUnits, bottomCameraUnits);

                    List<Camera.Area> metering_areas = new ArrayList<Camera.Area>();
                    metering_areas.add(new Camera.Area(area, 1));

                    if (params.getMaxNumMeteringAreas() > 0)
                        params.setMeteringAreas(metering_areas);

                    if (params.getMaxNumFocusAreas() > 0)
                        params.setFocusAreas(metering_areas);

                    mCamera.setParameters(params);
                }

            } catch (RuntimeException e) {
                // Metering areas are optional, keep the current settings
            }
        }
    }

    /**
     * Sets the JPEG size used by takePicture; failures leave the previous size unchanged without
     * reporting.
     */
    public void setFullResolution(final int width, final int height) {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                if (mCamera != null) {
                    Camera.Parameters param = mCamera.getParameters();
                    param.setPictureSize(width, height);
                    mCamera.setParameters(param);
                }
            } catch (RuntimeException e) {
            }
        }, mainHandler);

    }

    public void setPreviewHolder(final AspectRatioSafeFrameLayout surfaceHolder) {

        mPreviewHolderRef = new WeakReference<>(surfaceHolder);
    }

    public void requestPreviewFixedFocus(float distance) {
        // Do nothing for this class as it does not support focus distances
    }

    /**
     * Sets the preview size and gives the layout a height/width ratio, e.g. 1280x720 gives 0.5625.
     * The buffer holds width·height·bitsPerPixel/8 bytes, 1,382,400 bytes for 12-bit NV21 at
     * 1280x720. If the holder reference is unset, the exception is swallowed before any size or
     * buffer is applied.
     */
    public void setPreviewResolution(final int width, final int height) {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                if (mCamera != null) {
                    Camera.Parameters param = mCamera.getParameters();
                    param.setPreviewSize(width, height);

                    AspectRatioSafeFrameLayout previewHolderLayout = mPreviewHolderRef.get();
                    if (previewHolderLayout != null) {
                        previewHolderLayout.setAspectRatio((float) height / (float) width);
                    }

                    mCamera.setParameters(param);

                    double elemSizeBytes = ImageFormat.getBitsPerPixel(param.getPreviewFormat()) / 8.0;
                    int bytesperframe = (int) (width * height * elemSizeBytes);

                    bufferRgb = new byte[bytesperframe];

                    mCamera.addCallbackBuffer(bufferRgb);
                }
            } catch (RuntimeException e) {
            }
        }, mainHandler);

    }


    /**
     * Only reapplies the configured flash mode; frame delivery itself depends on the preview
     * started by Camera1PreviewView.
     */
    public void startPreviewFrames() {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                if (mCamera != null) {
                    Camera.Parameters params = mCamera.getParameters();
                    params.setFlashMode(mFlashMode);
                    mCamera.setParameters(params);
                }
            } catch (RuntimeException e) {
                FourFCameraIntegrationWrapper.fatalError();
            }
        }, mainHandler);

    }

    /**
     * Only switches the flash off; frames keep arriving while the preview runs.
     */
    public void stopPreviewFrames() {

        AndroidHelper.runWithHandlerAndWait(() -> {
            try {
                if (mCamera != null) {
                    Camera.Parameters params = mCamera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(params);
                }
            } catch (RuntimeException e) {
                FourFCameraIntegrationWrapper.fatalError();
            }
        }, mainHandler);
    }

    /**
     * The JPEG arrives later from the camera callbacks via sendFullFrame, after autofocus
     * succeeds.
     */
    public void takePicture() {

        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            public void run() {
                handleTakePicture();
            }
        }, mainHandler);
    }

    /**
     * focus_distance is ignored and the normal autofocus capture runs.
     */
    public void takePictureFixedFocus(final float focus_distance) {
        // We can't do this, it doesn't make sense as we don't support distance focus
        // Just ignore distance and lets do autofocus
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            public void run() {
                handleTakePicture();
            }
        }, mainHandler);

    }

}
