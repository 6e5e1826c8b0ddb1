/*
 * Drives the first usable front-facing camera through the legacy android.hardware.Camera API and
 * forwards its preview frames to VFaceCameraIntegrationWrapper. openCamera, closeCamera,
 * setResolution and stopPreviewFrames hand their work to AndroidHelper.runWithHandlerAndWait with
 * mainHandler. startPreviewFrames posts its work to mainHandler without waiting. setPreviewHolder
 * must be called before setResolution and startPreviewFrames, because both use the holder.
 * setResolution queues one callback buffer. sendPreviewFrame passes each frame on and queues the
 * same array again, so a single buffer keeps cycling.
 */
package com.drateria.sdk.vface.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;

import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.model.help.Devices;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class VFaceCamera1 implements IVFaceCamera, PreviewCallback {

  private final String TAG = VFaceCamera1.class.toString();

  /**
   * Time in milliseconds of the last exposure step that was applied; the starting value of 0 lets
   * the first call through.
   */
  private long timeOfExposureAdjust = 0;

  private Context mContext;
  private Camera mCamera;
  /**
   * The one preview callback buffer, sized in setResolution from the preview size and pixel
   * format.
   */
  private byte[] bufferRgb;

  private AspectRatioSafeFrameLayout mPreview;
  private PreviewView mPreviewView;

  /**
   * Display rotation in degrees, set in openCamera and returned unchanged by getRotation (0 before
   * any open).
   */
  private int mRotation;

  private final Handler mainHandler;

  public VFaceCamera1(Context context) {
    mContext = context;
    mainHandler = new Handler(mContext.getMainLooper());
  }

  /**
   * Uses only the sign of shift and moves the compensation by one step, so shift -7 with a current
   * value of 2 gives 1. At most one step is applied every 500 ms.
   */
  @Override
  public void adjustExposureBias(int shift) {
    if ((System.currentTimeMillis() - timeOfExposureAdjust) < 500) {
      return;
    }

    if (shift == 0) {
      return;
    }

    if (mCamera != null) {
      Parameters params = mCamera.getParameters();

      // A range of 0..0 means the camera offers no exposure compensation.
      if (params.getMaxExposureCompensation() == 0
        && params.getMinExposureCompensation() == 0) {
        return;
      }

      int currentTargetExposure = params.getExposureCompensation();

      int newTargetExposure;
      if (shift < 0) {
        newTargetExposure = currentTargetExposure - 1;
      } else {
        newTargetExposure = currentTargetExposure + 1;
      }

      // A step past either limit changes nothing and does not restart the 500 ms window.
      if ((newTargetExposure > params.getMaxExposureCompensation()) || (newTargetExposure < params.getMinExposureCompensation())) {
        // Already at the compensation limit
      } else {
        params.setExposureCompensation(newTargetExposure);// calc from shift
        mCamera.setParameters(params);
        timeOfExposureAdjust = System.currentTimeMillis();
      }
    }
  }

  /**
   * Callbacks are cleared before release so the released camera delivers nothing more to this
   * object. The preview view is then detached from its holder, and the context reference is
   * dropped.
   */
  @Override
  public void closeCamera() {
    AndroidHelper.runWithHandlerAndWait(() -> {
      if (mCamera != null) {
        mCamera.stopPreview();
        mCamera.setErrorCallback(null);
        mCamera.setPreviewCallback(null);
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.release();
        mCamera = null;
      }

      if (mPreview != null) {
        mPreview.removeView(mPreviewView);
        mPreviewView = null;
        mPreview = null;
      }

      mContext = null;
    }, mainHandler);
  }

  /**
   * Returns the horizontal field of view in degrees for the current preview size and zoom, or 0
   * with no open camera.
   */
  @Override
  public float getFov() {
    if (mCamera == null) {
      return 0;
    }

    // Zoom ratios are hundredths (100 means 1x); a missing list is treated as 1x.
    Parameters parameters = mCamera.getParameters();

    //Calc hFOV

    int zoom = parameters.getZoomRatios() == null ? 100
      : parameters.getZoomRatios().get(parameters.getZoom());

    Camera.Size size = parameters.getPreviewSize();

    double aspectRatio = (double) size.width / (double) size.height;
    double hViewAngle = parameters.getHorizontalViewAngle();
    double vViewAngle = parameters.getVerticalViewAngle();

    // Swapping keeps hViewAngle as the wider angle whatever the sensor orientation.
    if (hViewAngle < vViewAngle) {
      hViewAngle = parameters.getVerticalViewAngle();
      vViewAngle = parameters.getHorizontalViewAngle();
    }

    double hViewAngle2 = Math.toRadians(hViewAngle / 2d);
    double vViewAngle2 = Math.toRadians(vViewAngle / 2d);

    // Ratio of the half-angle tangents is the aspect ratio implied by the reported angles.
    double frameAspectRatio = (Math.tan(hViewAngle2) / Math.tan(vViewAngle2));
    double hFOV;

    // A preview narrower than the sensor frame gets its width angle from the vertical angle: 45°
    // vertical at 4:3 gives tan 22.5° × 1.333 = 0.552, so hFOV ≈ 57.8°.
    if (frameAspectRatio > aspectRatio) {
      hFOV = Math.toRadians(vViewAngle);
      hFOV = 2 * Math.atan(Math.tan(hFOV / 2) * aspectRatio);
    } else {
      hFOV = Math.toRadians(hViewAngle);
    }

    // Zoom divides the half-angle tangent: 60° at zoom 200 gives 2·atan(0.577/2) ≈ 32.2°.
    return (float) Math.toDegrees(
      2 * Math.atan(Math.tan(hFOV / 2) * 100.0 / zoom));
  }

  /**
   * Flattens the supported preview sizes into width,height pairs. For example, 1280×720 and
   * 640×480 give [1280, 720, 640, 480].
   */
  @Override
  public int[] getResolutionList() {
    if (mCamera == null) {
      VFaceCameraIntegrationWrapper.fatalError();
      return new int[] {720, 1280};
    }

    Parameters params = mCamera.getParameters();
    List<Size> allSizes = params.getSupportedPreviewSizes();
    int[] returnSizes = new int[allSizes.size() * 2];

    for (int ii = 0; ii < allSizes.size(); ii++) {
      returnSizes[ii * 2] = allSizes.get(ii).width;
      returnSizes[ii * 2 + 1] = allSizes.get(ii).height;
    }
    return returnSizes;
  }

  /**
   * A return inside the lambda ends the search at the first front camera that opens; a failed open
   * reports a fatal error and the loop tries later front cameras, and with none mCamera stays
   * null.
   */
  @Override
  public void openCamera() {

    AndroidHelper.runWithHandlerAndWait(() -> {
      CameraInfo info = new CameraInfo();

      // Find the front-facing camera.
      int numCameras = Camera.getNumberOfCameras();
      for (int cameraId = 0; cameraId < numCameras; cameraId++) {
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
          try {
            mCamera = Camera.open(cameraId);
            setExposureRegion();
            // Sensor orientation 270 gives a display rotation of (270 + 180) % 360 = 90.
            mRotation = (info.orientation + 180) % 360;

            // Device-specific rotation override
            if (Devices.getDeviceName().contains("LG-VS996")
              && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
              mRotation = info.orientation % 360;
            }

            mCamera.setDisplayOrientation(mRotation);

            return;
          } catch (RuntimeException e) {
            VFaceCameraIntegrationWrapper.fatalError();
          }
        }
      }
    }, mainHandler);
  }

  /**
   * Frames go on with encoding 0, then the array is handed back to the camera to be refilled;
   * mCamera must be open here.
   */
  @Override
  public void sendPreviewFrame(byte[] newFrame) {
    VFaceCameraIntegrationWrapper.processPreviewFrame(newFrame, 0);
    mCamera.addCallbackBuffer(newFrame);
  }

  public void setExposureRegion() {
    if (mCamera != null) {
      Parameters params = mCamera.getParameters();

      if (params.getMaxNumMeteringAreas() > 0) {
        List<Camera.Area> list = new ArrayList<>();
        // Metering coordinates span -1000..1000, so this box covers the central 400 units (one
        // fifth) in each direction.
        Rect rect = new Rect(-200, -200, 200, 200); // specify an area
        list.add(new Camera.Area(rect, 1)); // weight 1
        params.setMeteringAreas(list);
        mCamera.setParameters(params);
      }
    }
  }

  /**
   * Silently does nothing with no camera or without lock support.
   */
  @Override
  public void setLockAutoExposure(boolean lock) {
    if (mCamera != null) {
      Parameters params = mCamera.getParameters();
      if (params.isAutoExposureLockSupported()) {
        params.setAutoExposureLock(lock);
        mCamera.setParameters(params);
      }
    }
  }

  /**
   * The null check runs on the calling thread before the work is handed off.
   */
  @Override
  public void setResolution(int width, int height) {
    if (mCamera == null) {
      VFaceCameraIntegrationWrapper.fatalError();
      return;
    }
    AndroidHelper.runWithHandlerAndWait(() -> {
      Parameters params = mCamera.getParameters();
      params.setPreviewSize(width, height);

      //center vertically
      mPreview.setFixedWidth(true);
      mPreview.setAspectRatio(((float) height) / width);
      // For 1280×720 in a holder 1080 wide, 1080 × (1280/720 − 1) / 2 = 420, so the view shifts up
      // 420 pixels.
      mPreview.setTranslationY(-(mPreview.getWidth() * (((float) width) / height - 1)) / 2F);

      mCamera.setParameters(params);

      // Buffer bytes are width × height × bits per pixel / 8; a 12-bit format at 1280×720 needs
      // 1,382,400.
      bufferRgb = new byte[(int) (width * height * (ImageFormat
        .getBitsPerPixel(params.getPreviewFormat()) / 8.0))];
      mCamera.addCallbackBuffer(bufferRgb);
    }, mainHandler);
  }

  /**
   * The first call builds a PreviewView and adds it to the holder; later calls, after
   * stopPreviewFrames, restart the existing preview.
   */
  @Override
  public void startPreviewFrames() {
    if (mCamera != null) {

      mainHandler.post(() -> {
        if (mPreviewView == null) {
          mPreviewView = new PreviewView(mContext, mCamera, this);
          mPreview.addView(mPreviewView);
        } else {
          mCamera.startPreview();
        }
      });
    }
  }

  /**
   * Keeps the PreviewView, so the next startPreviewFrames takes its restart branch.
   */
  @Override
  public void stopPreviewFrames() {
    AndroidHelper.runWithHandlerAndWait(() -> {
      if (mCamera != null) {
        mCamera.stopPreview();
      }
    }, mainHandler);
  }

  @Override
  public void completeInit() {

  }

  /**
   * Camera callback that routes each frame through sendPreviewFrame.
   */
  @Override
  public void onPreviewFrame(byte[] bytes, Camera camera) {
    sendPreviewFrame(bytes);
  }

  @Override
  public void setPreviewHolder(AspectRatioSafeFrameLayout previewHolder) {
    this.mPreview = previewHolder;
  }

  @Override
  public int getRotation() {
    return mRotation;
  }
}
