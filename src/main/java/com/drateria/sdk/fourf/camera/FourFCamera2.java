package com.drateria.sdk.fourf.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.model.help.AndroidHelper;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(24)
public class FourFCamera2 implements IFourFCamera, TextureView.SurfaceTextureListener {
    private static final String LOGTAG = "FourFCamera2";
    /**
     * Buffer count for each ImageReader made in setUpImageReaders; the JPEG reader and the YUV
     * reader can each hold at most three images at once.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Threshold in centimetres used by isMinimumFocusDistanceSupported: a camera qualifies only if
     * it can focus at this distance or closer, so a minimum of 5 diopters (20 cm) passes and 4
     * diopters (25 cm) fails. It is static and not final, so changing it affects camera selection
     * for every instance.
     */
    protected static float MAX_FOCUS_DISTANCE_CM = 20;
    /**
     * Passed as useFlash to every request builder here; with false each builder picks
     * CONTROL_AE_MODE_ON together with FLASH_MODE_TORCH instead of the always-flash exposure mode.
     */
    private static final boolean USE_FLASH = false;

    /*
     * Conversion from screen rotation to JPEG orientation.
     */
    private static SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        // Keys are the Surface rotation constants reported by the display and values are the same
        // angle in degrees, so getRotation can add the sensor orientation to them directly.
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Static holder for the array most recently filled by getImagePlaneFromPlane. Each call
     * allocates a new array, so every returned ImagePlane keeps its own bytes and this field only
     * points at the latest one.
     */
    private static byte[] PLANE_BYTES = null;
    /**
     * Receives still-capture metadata back from mStillImageTaggingQueue through dispose and starts
     * the matching capture sequence again, chosen by the purpose tag that
     * fullResCallbackFixedFocus or fullResCallbackAutoFocus attached.
     */
    ImageTaggingQueue.ImageMetadataDisposalCallback<StillCapturePurpose> stillMetadataDisposalCallback = new ImageTaggingQueue.ImageMetadataDisposalCallback<StillCapturePurpose>() {
        @Override
        public void dispose(CaptureResult result, CaptureRequest request, StillCapturePurpose purpose) {
            switch (purpose) {
                case StillCaptureFixedFocus:
                    // The request holds the lens distance in diopters as set by
                    // getFullCaptureRequestFixedFocus; converting it back gives centimetres (4
                    // diopters become 25 cm), and takePictureFixedFocus repeats the fixed-focus
                    // sequence at that distance.
                    takePictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
                    break;
                case StillCaptureAutoFocus:
                    // An autofocus still is retried by running the whole autofocus and pre-capture
                    // trigger sequence again.
                    begin_pre_catpure();
                    break;
            }
        }
    };

    /**
     * Receives preview metadata back from mPreviewImageTaggingQueue. Only frames tagged
     * FocusPreview_success act here: their request is submitted once more with fixedFocusCallback,
     * which checks the lens position again and tags the new result. Other tags do nothing.
     */
    ImageTaggingQueue.ImageMetadataDisposalCallback<CapturePurpose> previewMetadataDisposalCallback = new ImageTaggingQueue.ImageMetadataDisposalCallback<CapturePurpose>() {
        @Override
        public void dispose(CaptureResult result, CaptureRequest request, CapturePurpose purpose) {
            switch (purpose) {
                case FocusPreview_failed:
                    break;
                case FocusPreview_success:
                    try {
                        // A closed or failing session throws here; the exception is swallowed and
                        // no further frame is queued from this path.
                        mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
                    } catch (RuntimeException | CameraAccessException e) {
                        // ignore
                    }
                    break;
            }
        }
    };
    private final CameraManager mCameraManager;
    private final Context mContext;
    private final Handler mainHandler;

    /**
     * Callbacks for CameraManager.openCamera, delivered on mBackgroundHandler. Each of the three
     * outcomes releases the permit that openCamera took on mCameraOpenCloseLock, which is what
     * lets closeCamera proceed; only onOpened keeps the device.
     */
    private final CameraDevice.StateCallback openCameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            mCameraOpenCloseLock.release();
            camera.close();
            FourFCamera2.this.mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            // A device error is also reported as fatal to the integration layer once the device
            // has been dropped.
            FourFCameraIntegrationWrapper.fatalError();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            mCameraOpenCloseLock.release();
            FourFCamera2.this.mCameraDevice = camera;
        }
    };
    /**
     * Created by openCamera before it posts its work and counted down by
     * onSurfaceTextureAvailable, or by openCamera itself when the preview holder is gone;
     * openCamera's caller blocks on it.
     */
    CountDownLatch latchForSurfaceTextureBecomingAvailable;
    /**
     * Handler of the CameraBackground thread, on which open, capture and reader callbacks run. It
     * is null until startBackgroundThread and again after stopBackgroundThread.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    /**
     * Last value computed by getRotation: display rotation plus sensor orientation, kept within
     * 0..359 degrees.
     */
    private int mCameraSourceRotation;
    private String mCameraId;
    /**
     * Characteristics of mCameraId, fetched once in the constructor. It is null when no camera
     * qualified, and in that case openCamera refuses to open.
     */
    private CameraCharacteristics mCharacteristics;
    /**
     * Single permit shared by openCamera and closeCamera, so a close cannot run while an open is
     * still waiting for its state callback.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * Held weakly, so this object does not keep the layout alive. openCamera and
     * setPreviewResolution read it and skip their view work once it has been cleared; it must be
     * set before either of them runs.
     */
    private WeakReference<AspectRatioSafeFrameLayout> mPreviewHolderRef;
    private Size mFullSize;
    private Size mPreviewSize;
    /**
     * Texture handed over in onSurfaceTextureAvailable. completeInit sizes it to mPreviewSize and
     * wraps it in mPreviewSurface, and closeCamera releases it.
     */
    private SurfaceTexture mPreviewTexture;
    /**
     * Joins YUV preview frames with their capture metadata and purpose tag; it is created in
     * setUpImageReaders and closed in closeCamera.
     */
    private ImageTaggingQueue<CapturePurpose> mPreviewImageTaggingQueue;
    /**
     * Does the same for full-resolution JPEG stills.
     */
    private ImageTaggingQueue<StillCapturePurpose> mStillImageTaggingQueue;
    /**
     * Screen output built from mPreviewTexture in completeInit; the screen-facing preview requests
     * target it.
     */
    private Surface mPreviewSurface;

    /**
     * Picks the camera at construction time only; the device itself is opened later by openCamera.
     * Any failure while querying the camera service becomes a FourFCameraException with code 1.
     * Finding no qualifying camera is not an error here and leaves mCameraId and mCharacteristics
     * null.
     */
    public FourFCamera2(Context context) throws FourFCameraException {
        mContext = context;
        mainHandler = new Handler(mContext.getMainLooper());

        try {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            mCameraId = getBestCameraId(mCameraManager);
            if (mCameraId != null) {
                mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            }
        } catch (RuntimeException | CameraAccessException e) {
            throw new FourFCameraException(1, e.getMessage());
        }
    }

    /**
     * True only when the camera lists CONTROL_AF_MODE_OFF among its autofocus modes and
     * isMinimumFocusDistanceSupported accepts it, that is, when the lens can be driven by hand to
     * MAX_FOCUS_DISTANCE_CM or closer.
     */
    private static boolean canManualFocus(CameraCharacteristics c) {
        // REQUIRE MINIMUM_FOCUS_DISTANCE
        boolean minimumFocusSupported = isMinimumFocusDistanceSupported(c);

        int[] arr = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<Integer> af_modes = new ArrayList<Integer>();
        for (int i : arr) {
            af_modes.add(i);
        }

        boolean has_manual = af_modes.contains(CameraCharacteristics.CONTROL_AF_MODE_OFF);
        return has_manual && minimumFocusSupported;
    }

    /**
     * Camera2 reports focus distance in diopters (1 per metre), so centimetres are 100 divided by
     * diopters: 5 diopters give 20 cm. Zero diopters, meaning infinity focus, gives float infinity
     * rather than an exception.
     */
    private static float diopters_to_distance_cm(float diopters) {
        return 100 / diopters;
    }

    /**
     * Inverse of diopters_to_distance_cm: 25 cm gives 4 diopters, and an infinite distance gives
     * 0.
     */
    private static float distance_cm_to_diopters(float distance_cm) {
        return 100 / distance_cm;
    }

    /**
     * Horizontal field of view in degrees from 2·atan(sensorWidth / (2·focalLength)), using the
     * longest listed focal length. A 5.6 mm wide sensor with a 4.0 mm lens gives 2·atan(0.7) ≈
     * 70°. Unlike getFov, it ignores the active-array crop and the preview aspect.
     */
    private static float getApproxCameraFov(CameraCharacteristics c) {
        SizeF fl = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] avail = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        float use_fl = 0;
        for (int i = 0; i < avail.length; i++) {
            float tempfl = avail[i];
            use_fl = (tempfl > use_fl) ? tempfl : use_fl;
        }

        float by = 2 * use_fl;
        float x = fl.getWidth();
        double fov = 2 * Math.atan(x / by);
        fov = Math.toDegrees(fov);

        return (float) fov;
    }

    /**
     * Scans every camera and returns the id of the last one that passes all filters and is not
     * judged inferior to the current pick, or null if none passes. The filters, in order, are:
     * back-facing or unreported facing, not monochrome, has a stream configuration map, and
     * supports manual focus. isInferiorCamera counts an equal score as inferior, so among equally
     * good cameras the first one listed wins.
     */
    private static String getBestCameraId(CameraManager manager) throws CameraAccessException {
        String bestId = null;
        CameraCharacteristics bestCharacteristics = null;

        for (String camId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);

            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

            // back facing cameras, or cameras that do not report their facing
            if (facing == null || facing == CameraMetadata.LENS_FACING_BACK) {

                int capabilities[] = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean is_monochrome = false;
                for (int i : capabilities) {
                    // REJECT MONOCHROME
                    if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME == i) {
                        is_monochrome = true;
                        break;
                    }
                }

                if (!is_monochrome) {
                    // REQUIRE SCALER MAP
                    if (characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) == null) {
                        // A camera without a stream configuration map has no output sizes to
                        // configure readers with, so it is skipped.
                        continue;
                    }

                    // REQUIRE MANUAL FOCUS and a camera not worse than the best so far
                    if (canManualFocus(characteristics) && !isInferiorCamera(characteristics, bestCharacteristics)) {
                        // bestCharacteristics is what the next candidate is compared against.
                        bestId = camId;
                        bestCharacteristics = characteristics;
                    }
                }
            }

        }
        return bestId;
    }

    /**
     * Returns true when newBetter is no closer to a 65 degree approximate field of view than
     * currentMyWorst; with no current pick, any candidate wins. Fields of view of 70 and 62
     * degrees give errors of 5 and 3, so a 70 degree candidate is inferior to a 62 degree pick.
     * Equal errors also count as inferior.
     */
    private static boolean isInferiorCamera(CameraCharacteristics newBetter, CameraCharacteristics currentMyWorst) {
        if (null == currentMyWorst) {
            return false;
        }

        // prefer a field of view close to 65 degrees
        boolean ret = false;

        float exp_fov = 65;
        float new_fov = getApproxCameraFov(newBetter);
        float old_fov = getApproxCameraFov(currentMyWorst);

        float new_err = Math.abs(new_fov - exp_fov);
        float old_err = Math.abs(old_fov - exp_fov);

        ret = new_err >= old_err;
        return ret;
    }

    /**
     * Capture a still picture.
     */
    private void captureStillPictureAutoFocus() {
        try {
            // When SupportDefinition requires it, the repeating pre-capture request and any
            // captures in flight are cancelled first, so the still is not queued behind them.
            if (SupportDefinition.requires_capture_abort()) {
                FourFCamera2.this.mCaptureSession.stopRepeating();
                FourFCamera2.this.mCaptureSession.abortCaptures();
            }
            // The JPEG lands in mStillImageTaggingQueue, and fullResCallbackAutoFocus tags its
            // metadata. Any failure to submit is fatal.
            mCaptureSession.capture(getFullCaptureRequestAutoFocus(USE_FLASH), fullResCallbackAutoFocus, mBackgroundHandler);
        } catch (RuntimeException | CameraAccessException e) {
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Capture a still picture.
     *
     * @param focusDistance_cm focus distance in cm
     */
    private void captureStillPictureFixedFocus(float focusDistance_cm) {
        try {
            if (SupportDefinition.requires_capture_abort()) {
                FourFCamera2.this.mCaptureSession.stopRepeating();
                FourFCamera2.this.mCaptureSession.abortCaptures();
            }
            // The still is built for the same focus distance that the pre-capture sequence used,
            // converted back to diopters inside the builder; fullResCallbackFixedFocus tags its
            // metadata.
            CaptureRequest request = getFullCaptureRequestFixedFocus(focusDistance_cm, USE_FLASH);
            mCaptureSession.capture(request, fullResCallbackFixedFocus, mBackgroundHandler);
        } catch (RuntimeException | CameraAccessException e) {
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Preview-template request with autofocus off and the lens set to the given distance. It
     * targets both the screen and the YUV preview reader, so the frame can be checked by
     * fixedFocusCallback and analysed through the preview queue. It throws CAMERA_DISCONNECTED
     * when no device is open, and mPreviewSurface and mPreviewImageTaggingQueue must already exist
     * from completeInit.
     */
    private CaptureRequest getFixedFocusPreviewRequest(float focus_distance_cm) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        setBuilderExposureRegion(captureBuilder);
        // Torch flash mode keeps the light on through these frames while auto-exposure stays in
        // plain CONTROL_AE_MODE_ON.
        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        // The lens distance is given in diopters, so 10 cm becomes 10 diopters.
        captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focus_distance_cm));
        captureBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());

        return captureBuilder.build();
    }

    /**
     * Same settings as getFixedFocusPreviewRequest but without the preview reader as a target, so
     * these frames only reach the screen and never enter the preview tagging queue.
     */
    private CaptureRequest getFixedFocusPreviewRequestScreenOnly(float focus_distance_cm) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        setBuilderExposureRegion(captureBuilder);
        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focus_distance_cm));

        return captureBuilder.build();
    }

    /**
     * Full-resolution JPEG request using one-shot CONTROL_AF_MODE_AUTO with the current metering
     * regions, written only to the still reader.
     */
    private CaptureRequest getFullCaptureRequestAutoFocus(boolean useFlash) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        setBuilderExposureRegion(captureBuilder);
        setBuilderFocusRegion(captureBuilder);

        if (useFlash) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);

        } else {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }

        // jpegCameraRotation is only updated by getRotation, so it stays 0 until getRotation has
        // been called.
        captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegCameraRotation);

        captureBuilder.addTarget(mStillImageTaggingQueue.getSurface());

        return captureBuilder.build();
    }

    /**
     * JPEG request with autofocus off and the lens held at focusDistance_cm; it is the still
     * counterpart of getPreCaptureRequestFixedFocus_idle.
     */
    private CaptureRequest getFullCaptureRequestFixedFocus(float focusDistance_cm, boolean useFlash) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        setBuilderExposureRegion(captureBuilder);
        if (useFlash) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);

        } else {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focusDistance_cm));

        captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegCameraRotation);

        captureBuilder.addTarget(mStillImageTaggingQueue.getSurface());

        return captureBuilder.build();
    }

    /**
     * Copies the remaining bytes of an image plane into a new array and keeps them with the
     * plane's pixel and row strides. The read advances the buffer position, so a second call on
     * the same plane gets only what is left. If the buffer shrank between measuring and reading,
     * the bulk get throws without copying, and the copy is retried at the current remaining size.
     */
    public static ImagePlane getImagePlaneFromPlane(Image.Plane plane) {
        ByteBuffer buffer = plane.getBuffer();

        final int plane0_length = buffer.remaining();

        try {
            PLANE_BYTES = new byte[plane0_length];
            buffer.get(PLANE_BYTES);
        } catch (BufferUnderflowException e) {
            // retry with what is remaining now
            PLANE_BYTES = new byte[buffer.remaining()];
            buffer.get(PLANE_BYTES);
        }
        return new ImagePlane(PLANE_BYTES, plane.getPixelStride(), plane.getRowStride());
    }

    /**
     * Makes one ImagePlane per plane, in the same order; for YUV_420_888 images that order is Y,
     * U, V.
     */
    public static ImagePlane[] getImagePlanesFromPlanes(Image.Plane[] planes) {
        ImagePlane[] imagePlanes = new ImagePlane[planes.length];
        for (int i = 0; i < planes.length; i++) {
            imagePlanes[i] = getImagePlaneFromPlane(planes[i]);
        }
        return imagePlanes;
    }

    /**
     * Preview-template request with autofocus, auto-exposure and flash all off. It targets only
     * the YUV preview reader, not the screen, and stopPreviewFrames repeats it until a result
     * reports the flash off.
     */
    private CaptureRequest getPausedPreviewFramesRequest() throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        setBuilderExposureRegion(captureBuilder);
        captureBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());
        return captureBuilder.build();
    }

    /**
     * Repeating companion of the trigger request: same autofocus and exposure settings but no
     * triggers, and it targets only the screen. Frames keep flowing while
     * preCaptureCallbackAutoFocus watches the AF and AE states settle.
     */
    private CaptureRequest getPreCaptureRequestAutoFocus_idle(boolean useFlash) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        setBuilderExposureRegion(captureBuilder);
        setBuilderFocusRegion(captureBuilder);
        if (useFlash) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }


        return captureBuilder.build();
    }

    /**
     * One-shot request that starts both AE pre-capture metering and an autofocus scan.
     * begin_pre_catpure sends it once, and preCaptureCallbackAutoFocus sends it again if autofocus
     * falls back to inactive.
     */
    private CaptureRequest getPreCaptureRequestAutoFocus_trigger(boolean useFlash) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);

        setBuilderExposureRegion(captureBuilder);
        setBuilderFocusRegion(captureBuilder);

        if (useFlash) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }

        captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        return captureBuilder.build();
    }

    /**
     * Repeating request for the fixed-focus still sequence: autofocus off, lens at the given
     * distance, screen only and no trigger. takePictureFixedFocus repeats it, and
     * preCaptureCallbackFixedFocus fires the still once AE settles.
     */
    private CaptureRequest getPreCaptureRequestFixedFocus_idle(float focus_distance_cm, boolean useFlash) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        setBuilderExposureRegion(captureBuilder);

        if (useFlash) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focus_distance_cm));

        return captureBuilder.build();
    }

    private CaptureRequest getPreCaptureRequestFixedFocus_trigger(float focus_distance_cm, boolean useFlash) throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        setBuilderExposureRegion(captureBuilder);

        if (useFlash) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance_cm_to_diopters(focus_distance_cm));
        captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

        return captureBuilder.build();
    }

    /**
     * Normal repeating preview: continuous-video autofocus, auto-exposure, torch and the current
     * metering regions. It goes to both the screen and the YUV preview reader, so each frame
     * reaches previewImageProcessingCallback as GeneralPreview.
     */
    private CaptureRequest getPreviewFramesRequest() throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);

        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        setBuilderExposureRegion(captureBuilder);
        setBuilderFocusRegion(captureBuilder);
        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);

        captureBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());

        CaptureRequest c = captureBuilder.build();
        return c;
    }

    private CaptureRequest getStartUpPreviewFramesRequest() throws CameraAccessException {
        final CameraDevice cameraDevice = mCameraDevice;
        if (null == cameraDevice) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "FourF camera2 device is null");
        }
        CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);

        captureBuilder.addTarget(mPreviewSurface);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);

        captureBuilder.addTarget(mPreviewImageTaggingQueue.getSurface());

        CaptureRequest c = captureBuilder.build();
        return c;
    }

    /**
     * LENS_INFO_MINIMUM_FOCUS_DISTANCE is in diopters, and null or 0 (a fixed-focus lens) is
     * rejected. Otherwise the camera qualifies when 100 / x is at most MAX_FOCUS_DISTANCE_CM, that
     * is x ≥ 5 diopters for 20 cm: 10 diopters (10 cm) pass and 4 diopters (25 cm) fail.
     */
    private static boolean isMinimumFocusDistanceSupported(CameraCharacteristics c) {
        Float x = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        boolean minimumFocusSupported = false;
        if ((x != null) && (x > 0)) {
            minimumFocusSupported = diopters_to_distance_cm(x) <= MAX_FOCUS_DISTANCE_CM;
        }
        return minimumFocusSupported;
    }

    @TargetApi(28)
    private boolean isLogicalCamera(CameraCharacteristics charas) {
        boolean ret = false;
        int camera_capabilities[] = charas.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int c : camera_capabilities) {
            if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == c) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Saves JPEG bytes into a debug folder on external storage.
     */
    private void saveImage(byte[] bytes) {

        File _file0 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AcmeBio/FourF_DEMO/Debug/");
        _file0.mkdirs();

        long now = System.currentTimeMillis();
        String filename = String.format("fourf_cam2_%d.jpg", now);

        File _file = new File(_file0, filename);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(_file);
            output.write(bytes);


        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * AE regions are written only when the device supports at least one AE region and
     * setExposureRegion has stored a region. With the initial empty array, requests keep the
     * template's default metering. mCharacteristics must already be set.
     */
    private void setBuilderExposureRegion(CaptureRequest.Builder captureBuilder) {
        int concurrent_AE = 0;
        concurrent_AE = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (concurrent_AE != 0 && meteringRegions.length != 0) {
            captureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
        }
    }

    /**
     * Same rule for autofocus regions, reusing the exposure rectangle.
     */
    private void setBuilderFocusRegion(CaptureRequest.Builder captureBuilder) {
        int concurrent_AF = 0;
        concurrent_AF = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (concurrent_AF != 0 && meteringRegions.length != 0) {
            captureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
        }
    }

    /**
     * Must run after setFullResolution, setPreviewResolution and startBackgroundThread, because it
     * reads mFullSize, mPreviewSize and mBackgroundHandler. The JPEG reader feeds stills and the
     * YUV_420_888 reader feeds preview analysis. Each queue gets its disposal and processing
     * callbacks before any capture can reach it.
     */
    private void setUpImageReaders() {
        {
            ImageReader reader = ImageReader.newInstance(mFullSize.getWidth(), mFullSize.getHeight(),
                    ImageFormat.JPEG, MAX_IMAGES);
            mStillImageTaggingQueue = new ImageTaggingQueue<StillCapturePurpose>(reader, mBackgroundHandler);

            mStillImageTaggingQueue.setMetadataDisposal(stillMetadataDisposalCallback);
            mStillImageTaggingQueue.setImageProcessingCallback(stillImageProcessingCallback);
        }
        {
            ImageReader reader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, MAX_IMAGES);
            mPreviewImageTaggingQueue = new ImageTaggingQueue<CapturePurpose>(reader, mBackgroundHandler);
            mPreviewImageTaggingQueue.setMetadataDisposal(previewMetadataDisposalCallback);
            mPreviewImageTaggingQueue.setImageProcessingCallback(previewImageProcessingCallback);
        }
    }

    /**
     * Dedicated looper thread for camera callbacks, raised to maximum priority. The handler must
     * be created after start, since HandlerThread.getLooper returns null for a thread that has not
     * started.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already queued run, then join waits for the thread to end before
     * the fields are cleared. If the join is interrupted, the fields are left set.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress of the still-capture sequences, held in mState. Fixed-focus stills go from
     * PRECAPTURE to REQUESTED_PICTURE. Autofocus stills start at AWAITING_AUTOFOCUS and move among
     * the AWAITING states until they reach PRECAPTURE and then REQUESTED_PICTURE. PREVIEW marks
     * normal repeating preview.
     */
    enum CameraSequenceState {
        STATE_PREVIEW,                      // Showing camera preview.
        STATE_FIXED_FOCUS_MOVING,                // wait for live camera feed to notify fixed range focus is achieved
        STATE_FIXED_FOCUS_STEADY,
        STATE_AWAITING_AUTOFOCUS_PRECAPTURE, // waiting for both autofocus and pre-capture
        STATE_AWAITING_AUTOFOCUS, // waiting for autofocus
        STATE_AWAITING_PRECAPTURE, // Camera device is doing pre-capture
        STATE_PRECAPTURE,          // wait for live camera feed to notify that a pre-capture is complete
        STATE_REQUESTED_PICTURE,   // in middle of capture
        STATE_IDLE, // nothing happening
    }

    /**
     * Written both by main-handler runnables and by capture callbacks on mBackgroundHandler. It
     * starts as STATE_IDLE until completeInit sets STATE_PREVIEW.
     */
    private CameraSequenceState mState = CameraSequenceState.STATE_IDLE;

    /**
     * Tag stored with each preview frame's metadata; previewImageProcessingCallback and
     * previewMetadataDisposalCallback switch on it to decide what happens to the frame.
     */
    enum CapturePurpose {
        GeneralPreview,
        FocusPreview_failed,
        FocusPreview_success,
        Discard,
    }

    /**
     * Tag on still metadata that tells a retry which capture sequence to restart.
     */
    enum StillCapturePurpose {
        StillCaptureFixedFocus,
        StillCaptureAutoFocus,
    }

    CameraCaptureSession.CaptureCallback fullResCallbackFixedFocus = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Tags the metadata so the still processing and disposal callbacks treat it as a
            // fixed-focus still.
            mStillImageTaggingQueue.addMetadata(result, request, StillCapturePurpose.StillCaptureFixedFocus);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            // A failed still restarts the fixed-focus sequence at the distance stored in the
            // failed request.
            takePictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
        }
    };
    /**
     * Copies the JPEG bytes from plane 0 and works out the lens distance actually used in
     * centimetres (8 diopters give 12.5 cm). The distance is -1 when the result lacks it or
     * reports 0 or less. Both are handed to FourFCameraIntegrationWrapper.sendFullFrame.
     */
    private final ImageTaggingQueue.TaggedImageProcessingCallback<StillCapturePurpose> stillImageProcessingCallback = new ImageTaggingQueue.TaggedImageProcessingCallback<StillCapturePurpose>() {
        @Override
        public void process(Image image, CaptureResult result, CaptureRequest request, StillCapturePurpose purpose) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            float focus_cm = -1;
            Float lensPosition_diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            if (null != lensPosition_diopters) {
                if (lensPosition_diopters > 0) {
                    focus_cm = diopters_to_distance_cm(lensPosition_diopters);
                }
            }
            // Errors from the receiver are swallowed, so the preview restart below still happens.
            try {
                FourFCameraIntegrationWrapper.sendFullFrame(bytes, focus_cm);
            } catch (Exception e) {

            }
            // Returning to the repeating preview request ends the still sequence and sets mState
            // back to STATE_PREVIEW.
            restartPreviewFrames();
        }
    };
    /**
     * Result of createCaptureSession in completeInit; both branches count down
     * latchForCompleteInit, so completeInit's wait ends either way.
     */
    CameraCaptureSession.StateCallback previewFrameSessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigureFailed(
                CameraCaptureSession cameraCaptureSession) {
            // On failure the device is closed and the background thread stopped before the waiter
            // is released and the error reported.
            FourFCamera2.this.closeCamera();
            FourFCamera2.this.stopBackgroundThread();
            latchForCompleteInit.countDown();
            FourFCameraIntegrationWrapper.fatalError();
        }

        @Override
        public void onConfigured(
                CameraCaptureSession cameraCaptureSession) {
            // mCaptureSession is set before the latch opens, so completeInit returns with a usable
            // session.
            mCaptureSession = cameraCaptureSession;
            latchForCompleteInit.countDown();
        }
    };

    /**
     * Completion callback for autofocus stills; their metadata is tagged StillCaptureAutoFocus.
     */
    CameraCaptureSession.CaptureCallback fullResCallbackAutoFocus = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mStillImageTaggingQueue.addMetadata(result, request, StillCapturePurpose.StillCaptureAutoFocus);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            // A failed autofocus still reruns the whole trigger sequence.
            begin_pre_catpure();
        }
    };

    /**
     * Drives the fixed-focus still sequence from the partial and full results of the repeating
     * idle request. Once AE reports convergence, flash-required or no state, it sets
     * STATE_REQUESTED_PICTURE before capturing, so later results of the same repeating request
     * match no case and no second still is requested.
     */
    CameraCaptureSession.CaptureCallback preCaptureCallbackFixedFocus = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result, CaptureRequest request) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // Only these two states act; any other state, STATE_REQUESTED_PICTURE included,
            // ignores the result.
            switch (mState) {
                case STATE_AWAITING_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = CameraSequenceState.STATE_PRECAPTURE;
                    }
                    break;
                }
                case STATE_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {

                        mState = CameraSequenceState.STATE_REQUESTED_PICTURE;
                        // The lens distance comes from the idle request that produced this result,
                        // so the still uses the same focus.
                        captureStillPictureFixedFocus(diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE)));
                    }
                    break;
                }
            }

        }


        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            process(partialResult, request);
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result, request);
            super.onCaptureCompleted(session, request, result);

        }

    };

    /**
     * Drives the autofocus still sequence from the results of the trigger and idle requests. Each
     * result works out again which of AF and AE is still pending and moves mState to match. It
     * takes the picture once nothing blocks it, and it retriggers autofocus if AF went inactive.
     */
    CameraCaptureSession.CaptureCallback preCaptureCallbackAutoFocus = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result, CaptureRequest request) {
            // Results arriving in preview, fixed-focus, idle or requested-picture states are
            // ignored, so stray results after the still request cannot fire a second capture.
            boolean stateIsTrigger = mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE ||
                    mState == CameraSequenceState.STATE_AWAITING_PRECAPTURE ||
                    mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS ||
                    mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE ||
                    mState == CameraSequenceState.STATE_PRECAPTURE;

            if (!stateIsTrigger) {
                return;
            }
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            // Worked trace: begin_pre_catpure sets STATE_AWAITING_AUTOFOCUS, so afIsWaiting is
            // true and aeIsWaiting is false. A result with AF ACTIVE_SCAN leaves afPending true
            // and the state unchanged. A result with FOCUSED_LOCKED makes afPending false, so the
            // state becomes STATE_PRECAPTURE, and the picture is requested as soon as AE reports
            // CONVERGED or FLASH_REQUIRED.
            boolean aeIsWaiting = mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_PRECAPTURE;
            boolean afIsWaiting = mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS;
            // AE counts as done here when it has entered PRECAPTURE or reports no state. AF counts
            // as done when it is locked, whether focused or not, or reports no state.
            boolean aeIsConverged = aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            boolean afIsConverged = afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
            boolean afPending = afIsWaiting && !afIsConverged;
            boolean aePending = aeIsWaiting && !aeIsConverged;
            if (afPending && aePending) {
                mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS_PRECAPTURE;
            } else if (afPending && !aePending) {
                mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS;
            } else if (!afPending && aePending) {
                mState = CameraSequenceState.STATE_AWAITING_PRECAPTURE;
            } else {
                mState = CameraSequenceState.STATE_PRECAPTURE;
            }
            // Reached only when AE is not being waited on. In the AWAITING_AUTOFOCUS case a
            // picture is still allowed when AF has focused passively.
            if (!aeIsWaiting && (mState == CameraSequenceState.STATE_PRECAPTURE || mState == CameraSequenceState.STATE_AWAITING_AUTOFOCUS)) {

                boolean canTakePicture_ae = aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
                boolean canTakePicture_af = !afPending || afState == null || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                if (canTakePicture_ae && canTakePicture_af) {
                    mState = CameraSequenceState.STATE_REQUESTED_PICTURE;
                    captureStillPictureAutoFocus();
                }
            }

            // autofocus went inactive while still waiting for it: trigger again
            if (mState != CameraSequenceState.STATE_REQUESTED_PICTURE) {
                // Applies only while still waiting for autofocus: an INACTIVE AF state makes the
                // trigger request go out again. This happens on each result that still shows
                // INACTIVE.
                if (afPending && (afState != null) && (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE)) {
                    try {
                        mCaptureSession.capture(getPreCaptureRequestAutoFocus_trigger(USE_FLASH), preCaptureCallbackAutoFocus, mBackgroundHandler);
                    } catch (RuntimeException | CameraAccessException e) {
                        FourFCameraIntegrationWrapper.fatalError();
                    }
                }
            }

        }


        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            process(partialResult, request);
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            process(result, request);
            super.onCaptureCompleted(session, request, result);
        }

    };

    /**
     * Tags each frame of the repeating preview, and the extra frame from startPreviewFrames, as
     * GeneralPreview.
     */
    CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mPreviewImageTaggingQueue.addMetadata(result, request, CapturePurpose.GeneralPreview);
            super.onCaptureCompleted(session, request, result);
        }
    };
    /**
     * Checks whether the lens reached the requested fixed distance. The result is tagged success
     * or failed for the preview queue. On failure, including a missing lens distance, the same
     * request is submitted again, so frames keep coming until the lens lands within tolerance.
     */
    CameraCaptureSession.CaptureCallback fixedFocusCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

            Float resultantLensPosition_diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE);

            boolean currentFocusIsOK = false;
            float resultantLensPosition_cm = 0;
            if (resultantLensPosition_diopters != null) {
                resultantLensPosition_cm = diopters_to_distance_cm(resultantLensPosition_diopters);
                float currentLensPosition_cm = resultantLensPosition_cm;
                // The target is the request's own LENS_FOCUS_DISTANCE, converted to centimetres
                // the same way as the result.
                float targetLensPosition_cm = diopters_to_distance_cm(request.get(CaptureRequest.LENS_FOCUS_DISTANCE));

                float tol = 0.015f; // relative, 1.5%
                // Relative error check: a target of 20 cm (5 diopters) and a result of 5.05
                // diopters (about 19.80 cm) give |19.80 - 20| / 20 ≈ 0.0099, which is within
                // 0.015, so the frame is a success.
                currentFocusIsOK = Math.abs((currentLensPosition_cm - targetLensPosition_cm) / targetLensPosition_cm) <= tol;

            }
            // The tag decides the frame's fate: success frames go to the focus sweep and, when the
            // queue disposes of their metadata, are resubmitted by
            // previewMetadataDisposalCallback. Failed frames are not forwarded.
            mPreviewImageTaggingQueue.addMetadata(result, request, currentFocusIsOK ? CapturePurpose.FocusPreview_success : CapturePurpose.FocusPreview_failed);

            try {
                if (!currentFocusIsOK) {
                    // repeat the same request until the lens gets there
                    mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
                }
            } catch (RuntimeException | CameraAccessException e) {
                // ignore
            }
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {

            try {
                // A failed capture is retried with the same request; errors from the retry are
                // ignored.
                mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);
            } catch (RuntimeException | CameraAccessException e) {
                // ignore
            }
        }
    };
    /**
     * JPEG_ORIENTATION for still requests, 90 degrees below mCameraSourceRotation; only
     * getRotation writes it.
     */
    private int jpegCameraRotation;
    /**
     * Created afresh by each completeInit call and counted down by the session callback or by
     * completeInit's error paths.
     */
    CountDownLatch latchForCompleteInit;
    /**
     * Copies every plane of a preview frame, then routes it by tag. FocusPreview_success frames go
     * to processCamera2FocusSweepFrame with the lens distance the result reports. GeneralPreview
     * frames go to processCamera2PreviewFrame with -1 for an unknown distance. Other tags are not
     * forwarded, and receiver exceptions are swallowed.
     */
    private final ImageTaggingQueue.TaggedImageProcessingCallback<CapturePurpose> previewImageProcessingCallback = new ImageTaggingQueue.TaggedImageProcessingCallback<CapturePurpose>() {
        @Override
        public void process(Image image, CaptureResult result, CaptureRequest request, CapturePurpose purpose) {

            ImagePlane[] planes = FourFCamera2.getImagePlanesFromPlanes(image.getPlanes());
            switch (purpose) {
                case FocusPreview_failed: {
                    float resultantLensPosition_cm = diopters_to_distance_cm(result.get(CaptureResult.LENS_FOCUS_DISTANCE));

                }
                break;
                case FocusPreview_success: {

                    // Success tags are only given to results that carried a lens distance; 6.25
                    // diopters become 16 cm here.
                    float resultantLensPosition_cm = diopters_to_distance_cm(result.get(CaptureResult.LENS_FOCUS_DISTANCE));
                    try {
                        FourFCameraIntegrationWrapper.processCamera2FocusSweepFrame(planes, resultantLensPosition_cm);
                    } catch (Exception e) {

                    }
                }
                break;
                case GeneralPreview: {
                    {

                        try {
                            FourFCameraIntegrationWrapper.processCamera2PreviewFrame(planes, -1);
                        } catch (Exception e) {

                        }
                    }
                }
                break;
                default:
                    break;
            }


        }
    };

    /**
     * Shared by every request builder through setBuilderExposureRegion and setBuilderFocusRegion.
     * It stays empty until setExposureRegion replaces it with a one-element array.
     */
    private MeteringRectangle[] meteringRegions = new MeteringRectangle[0];

    /**
     * Starts an autofocus still. The state is set first, so the callback sees AWAITING_AUTOFOCUS
     * on the first result. Then the one-shot trigger goes out, followed by the idle request as the
     * new repeating request. Both use preCaptureCallbackAutoFocus, which ends by calling
     * captureStillPictureAutoFocus. Any submit error is fatal.
     */
    public void begin_pre_catpure() {
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {

                try {
                    mState = CameraSequenceState.STATE_AWAITING_AUTOFOCUS;

                    // trigger autofocus and pre-capture once
                    mCaptureSession.capture(getPreCaptureRequestAutoFocus_trigger(USE_FLASH), preCaptureCallbackAutoFocus, mBackgroundHandler);
                    // then keep the preview running while waiting for the result
                    mCaptureSession.setRepeatingRequest(getPreCaptureRequestAutoFocus_idle(USE_FLASH), preCaptureCallbackAutoFocus, mBackgroundHandler);
                } catch (RuntimeException | CameraAccessException e) {
                    FourFCameraIntegrationWrapper.fatalError();
                }

            }
        }, mainHandler);
    }

    /**
     * Closes the current {@link CameraDevice}.
     */
    @Override
    public void closeCamera() {
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {

                try {
                    // Takes the same lock as open, so it waits until an open in progress has
                    // reached onOpened, onDisconnected or onError.
                    mCameraOpenCloseLock.acquire();
                    // Teardown order is session, device, the two readers' queues, then the preview
                    // texture and its surface. Each field is nulled, so a repeated call skips
                    // whatever is already gone.
                    if (null != mCaptureSession) {
                        mCaptureSession.close();
                        mCaptureSession = null;
                    }
                    if (null != mCameraDevice) {
                        mCameraDevice.close();
                        mCameraDevice = null;
                    }
                    if (null != mStillImageTaggingQueue) {
                        mStillImageTaggingQueue.close();
                        mStillImageTaggingQueue = null;
                    }
                    if (null != mPreviewImageTaggingQueue) {
                        mPreviewImageTaggingQueue.close();
                        mPreviewImageTaggingQueue = null;
                    }
                    if(null != mPreviewTexture) {
                        mPreviewTexture.release();
                        mPreviewTexture = null;
                    }
                    if(null != mPreviewSurface) {
                        mPreviewSurface.release();
                        mPreviewSurface = null;
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
                } finally {
                    // The permit goes back in every case, so a later openCamera can acquire it.
                    mCameraOpenCloseLock.release();
                }
            }
        }, mainHandler);

    }

    /**
     * Finishes start-up after openCamera. It needs the device from onOpened, the texture from
     * onSurfaceTextureAvailable, and both resolutions. The runnable builds the readers and preview
     * surface and requests a session. The caller then blocks on latchForCompleteInit until the
     * session is configured, fails to configure, or setup throws.
     */
    @Override
    public void completeInit() {
        Runnable getForcusRange = new Runnable() {
            @Override
            public void run() {

                // With no device there is no session to wait for, so the wait is released here.
                if (null == mCameraDevice) {
                    FourFCameraIntegrationWrapper.fatalError();
                    latchForCompleteInit.countDown();
                    return;
                }

                try {
                    setUpImageReaders();

                    // The texture buffer is sized to mPreviewSize, so the screen surface is
                    // configured at the preview resolution.
                    mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    mPreviewSurface = new Surface(mPreviewTexture);

                    // All three outputs are declared here, because later requests can only target
                    // surfaces of this session. A null handler delivers
                    // previewFrameSessionCallback on the calling thread's looper.
                    mCameraDevice.createCaptureSession(Arrays.asList(
                            mPreviewSurface,
                            mPreviewImageTaggingQueue.getSurface(),
                            mStillImageTaggingQueue.getSurface()),
                            previewFrameSessionCallback, null);

                    // Set as soon as the session is requested, before it has been configured.
                    mState = CameraSequenceState.STATE_PREVIEW;

                } catch (RuntimeException | CameraAccessException e) {
                    latchForCompleteInit.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        };

        latchForCompleteInit = new CountDownLatch(1);
        AndroidHelper.runWithHandlerAndWait(getForcusRange, mainHandler);
        try {
            // Blocks until the latch opens; an interrupt is reported as fatal.
            latchForCompleteInit.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    @Override
    public boolean getAutoFocusReliable() {
        return !SupportDefinition.forceManualFocus();
    }

    @Override
    public boolean getDistanceFromFocusAccurate() {
        return false;
    }

    /**
     * True only when SupportDefinition does not mark focus distance as unreliable, the SDK is at
     * least 24, manual focus is possible, and the chosen camera's focus distance calibration is
     * APPROXIMATE or CALIBRATED rather than UNCALIBRATED. Camera errors give false.
     */
    @Override
    public boolean getDistanceFromFocusCapable() {

        // reject if not manual focus capable
        if (SupportDefinition.unreliableFocusDistanceCapable()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        if (!getManualFocusCapable()) {
            return false;
        }
        String cameraId = null;
        try {

            // Camera selection is run again here instead of reusing mCameraId.
            cameraId = getBestCameraId(mCameraManager);
            if (null == cameraId) {
                return false;
            }
            CameraCharacteristics ch = mCameraManager.getCameraCharacteristics(cameraId);
            int calibration_level = ch.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
            boolean reliable = calibration_level != CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED;
            return reliable;
        } catch (RuntimeException | CameraAccessException e) {
        }

        return false;
    }

    /**
     * Field of view in degrees for what the preview actually shows. Sensor dimensions are scaled
     * to the active array, the dimension cropped by the preview aspect is shortened, and a
     * thin-lens image distance replaces the focal length. A 4 mm lens gives 1/4 - 1/120 ≈ 0.2417
     * per mm, and a 5.6 mm visible width then gives 2·atan(5.6 × 0.2417 / 2) ≈ 68°.
     * SupportDefinition can force the simpler getApproxCameraFov instead.
     */
    @Override
    public float getFov() {
        if (SupportDefinition.use_approximate_fov_only()) {
            return getApproxCameraFov(mCharacteristics);
        }

        float camera_aratio = (float) mPreviewSize.getWidth() / (float) mPreviewSize.getHeight();

        Rect sensor_active_array_size = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        float active_array_aratio = (float) sensor_active_array_size.width() / (float) sensor_active_array_size.height();

        SizeF fl = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        Size pxsize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        float[] avail = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        float use_fl = 0;
        for (int i = 0; i < avail.length; i++) {
            float tempfl = avail[i];
            use_fl = (tempfl > use_fl) ? tempfl : use_fl;
        }

        // inverse image distance (thin lens) for a subject at 120 mm
        double inverse_image_distance = 1.0 / use_fl - 0.008333333333333333;

        float display_width = 0;
        float display_height = 0;
        // A 1920x1080 preview (1.78) on a 4000x3000 array (1.33) takes the else branch, so the
        // visible height is scaled by 1.33 / 1.78 = 0.75.
        if (camera_aratio < active_array_aratio) {
            // the width of the sensor is cropped
            display_width = fl.getWidth() * (float) sensor_active_array_size.width() / (float) pxsize.getWidth();
            display_width *= camera_aratio / active_array_aratio; // eliminate the part of the image that is NOT displayed
            display_height = fl.getHeight() * (float) sensor_active_array_size.height() / (float) pxsize.getHeight();

        } else {
            // the height of the sensor is cropped

            display_width = fl.getWidth() * (float) sensor_active_array_size.width() / (float) pxsize.getWidth();
            display_height = fl.getHeight() * (float) sensor_active_array_size.height() / (float) pxsize.getHeight();
            display_height *= active_array_aratio / camera_aratio; // eliminate the part of the image that is NOT displayed
        }

        double fov;

        double fovx = 2 * Math.atan(display_height * inverse_image_distance / 2);
        double fovy = 2 * Math.atan(display_width * inverse_image_distance / 2);


        fovx = Math.toDegrees(fovx);
        fovy = Math.toDegrees(fovy);

        // The returned angle is the one computed from the display width.
        fov = fovy;
        return (float) fov;
    }

    /**
     * JPEG sizes flattened as width then height for each: the standard output sizes first, then
     * any high-resolution sizes, giving for instance [4000, 3000, 1920, 1080, ...].
     */
    @Override
    public int[] getFullResolutionList() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);


        List<Size> raws = new ArrayList<Size>();
        raws.addAll(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));

        Size[] highResOutputs = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
        if (highResOutputs != null && highResOutputs.length > 0) {
            raws.addAll(Arrays.asList(highResOutputs));
        }

        int a = raws.size();
        int[] ret = new int[a * 2];
        for (int i = 0; i < raws.size(); i++) {
            Size res = raws.get(i);

            int w = res.getWidth();
            int h = res.getHeight();

            int j = 2 * i;
            ret[j] = w;
            ret[j + 1] = h;
        }
        return ret;
    }

    /**
     * False below SDK 24 or when no camera qualified; otherwise the result of canManualFocus for
     * the selected camera.
     */
    @Override
    public boolean getManualFocusCapable() {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        if (mCameraId == null) {
            return false;
        }

        return FourFCamera2.canManualFocus(mCharacteristics);
    }

    /**
     * Returns -1 when the camera cannot focus at MAX_FOCUS_DISTANCE_CM or closer, a fixed 11 cm
     * when SupportDefinition overrides the value, and otherwise the reported minimum in
     * centimetres (10 diopters give 10 cm). Callers clamp requested distances with Math.max, where
     * -1 leaves the request unchanged.
     */
    @Override
    public float getMinimumFocusDistance() {
        boolean minimumFocusDistanceAvailable = isMinimumFocusDistanceSupported(mCharacteristics);
        if (!minimumFocusDistanceAvailable) {
            return -1;
        }
        if (SupportDefinition.override_min_focus_distance()) {
            // required by SupportDefinition
            return 11;
        }
        Float distance_diopters = mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        float dist_cm = diopters_to_distance_cm(distance_diopters);

        return dist_cm;
    }

    /**
     * YUV_420_888 output sizes flattened as width then height for each, in the order the
     * configuration map returns them.
     */
    @Override
    public int[] getPreviewResolutionList() {
        StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        List<Size> raws = Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888));

        int a = raws.size();
        int[] ret = new int[a * 2];
        for (int i = 0; i < raws.size(); i++) {
            Size res = raws.get(i);

            int w = res.getWidth();

            int h = res.getHeight();

            int j = 2 * i;
            ret[j] = w;
            ret[j + 1] = h;
        }
        return ret;
    }

    /**
     * Adds the sensor orientation to the display rotation modulo 360, caches the result along with
     * the JPEG orientation derived from it, and returns it. Display ROTATION_90 with a sensor
     * orientation of 90 gives 180, and the JPEG orientation then becomes 90.
     */
    @Override
    public int getRotation() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int screen_rotation = manager.getDefaultDisplay().getRotation();
        mCameraSourceRotation = ORIENTATIONS.get(screen_rotation) + mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        mCameraSourceRotation = mCameraSourceRotation % 360;
        if (mCameraSourceRotation < 0) {
            mCameraSourceRotation += 360;
        }
        // JPEG orientation is set 90 degrees below the source rotation, kept within 0..270; for
        // example a source rotation of 0 gives 270.
        jpegCameraRotation = (mCameraSourceRotation + 270) % 360;
        return mCameraSourceRotation;
    }

    /**
     * Called by the TextureView once its surface exists. The texture is stored before openCamera's
     * latch is released, so completeInit finds it.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        mPreviewTexture = surface;
        latchForSurfaceTextureBecomingAvailable.countDown();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning false leaves releasing the texture to this object, and closeCamera does that.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Opens the camera specified by {@link FourFCamera2#mCameraId}.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void openCamera() {

        Runnable openCamera = new Runnable() {

            @Override
            public void run() {
                // Each call builds a new TextureView and adds it to the preview holder; its
                // listener is this object, which completes the surface wait.
                TextureView v = new Camera2PreviewView(mContext);

                AspectRatioSafeFrameLayout container_v = mPreviewHolderRef.get();
                if (null == container_v) {
                    latchForSurfaceTextureBecomingAvailable.countDown();
                    return;
                }
                container_v.addView(v);
                v.setSurfaceTextureListener(FourFCamera2.this);

                // The background thread is started before opening, because mBackgroundHandler
                // receives the open state callback and later serves the readers.
                startBackgroundThread();
                try {
                    // The lock is released by the open callback, in onOpened, onDisconnected or onError, or
                    // below when the camera cannot be opened. If it can't be taken, nothing opens.
                    if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                    // Permission and camera-selection failures throw RuntimeException, and the
                    // catch below handles it by releasing the permit. Nothing is reported and the
                    // device stays null, which completeInit later treats as fatal.
                    int cameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
                    if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                        throw new RuntimeException("Camera Permissions should already have been granted before trying to open the camera");
                    }

                    if (mCameraId == null || mCharacteristics == null) {
                        throw new RuntimeException("No suitable camera selected.");
                    }

                    mCameraManager.openCamera(mCameraId, openCameraStateCallback, mBackgroundHandler);

                } catch (RuntimeException | CameraAccessException e) {
                    // A failed open request brings no state callback, so the permit is returned
                    // here.
                    mCameraOpenCloseLock.release();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
                }
            }
        };

        // The latch is counted down by onSurfaceTextureAvailable, or at once when the preview
        // holder is gone and no view can be added.
        latchForSurfaceTextureBecomingAvailable = new CountDownLatch(1);
        AndroidHelper.runWithHandlerAndWait(openCamera, mainHandler);


        try {
            // Waits only for the surface texture, not for the device to open; completeInit checks
            // for the device later. An interrupt is only printed.
            latchForSurfaceTextureBecomingAvailable.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the lens to a fixed distance for focus-sweep frames. The distance is clamped to the
     * minimum focus distance, so 8 cm with a 10 cm minimum becomes 10 cm. One tagged request goes
     * to fixedFocusCallback, which repeats it until the lens is within tolerance. A burst of ten
     * screen-only frames at the same distance follows without a callback.
     */
    @Override
    public void requestPreviewFixedFocus(final float focusDistance_cm) {

        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {
                float effective_focus_cm = Math.max(focusDistance_cm, getMinimumFocusDistance());

                try {
                    // Stopping the normal repeating preview means only fixed-focus requests reach
                    // the camera; in other states the current repeating request is left running.
                    if (mState == CameraSequenceState.STATE_PREVIEW) {
                        mCaptureSession.stopRepeating();
                    }

                    mState = CameraSequenceState.STATE_FIXED_FOCUS_MOVING;
                    CaptureRequest request = getFixedFocusPreviewRequest(effective_focus_cm);
                    mCaptureSession.capture(request, fixedFocusCallback, mBackgroundHandler);

                    List<CaptureRequest> requestsArray = new ArrayList<CaptureRequest>();
                    for (int i = 0; i < 10; i++) {
                        requestsArray.add(getFixedFocusPreviewRequestScreenOnly(effective_focus_cm));
                    }
                    mCaptureSession.captureBurst(requestsArray, null, mBackgroundHandler);
                } catch (RuntimeException | CameraAccessException e) {
                    FourFCameraIntegrationWrapper.fatalError();
                }

            }
        }, mainHandler);
    }

    /**
     * Replaces whatever repeating request is running with the normal preview request. It is used
     * after a still has been delivered and when the metering regions change.
     */
    public void restartPreviewFrames() {
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {


                try {
                    mState = CameraSequenceState.STATE_PREVIEW;
                    CaptureRequest request = getPreviewFramesRequest();
                    mCaptureSession.setRepeatingRequest(request, previewCallback, mBackgroundHandler);
                } catch (RuntimeException | CameraAccessException e) {
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        }, mainHandler);
    }

    /**
     * Coordinates are fractions of the active array. The array size is reduced by one, then each
     * fraction is scaled and floored: on a 4000x3000 array, x1 = 0.25, y1 = 0.25, x2 = 0.5 and y2
     * = 0.5 give a rectangle at (999, 749) with width 1999 and height 1499, at maximum weight.
     * Nothing happens when SupportDefinition disables metering areas, when no camera was chosen,
     * or when neither AE nor AF regions are supported.
     */
    @Override
    public void setExposureRegion(float x1, float y1, float x2, float y2) {
        if (!SupportDefinition.use_metering_areas()) {
            return;
        }
        if (mCharacteristics == null) {
            return;
        }
        int concurrent_AE = 0, concurrent_AF = 0;
        concurrent_AE = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        concurrent_AF = mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);

        if (concurrent_AE == 0 && concurrent_AF == 0) {
            return;
        }
        // NB region is co-oordinates within sensor coordinates which include cropping region into its calculations (see docs)
        Rect activearray = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int sensorw = activearray.width();
        int sensorh = activearray.height();
        // we use a value that excludes the value 1
        // e.g. 640 pixel sensor (index 0-639) value 1 represents idx 640 but the actual last index is 639.
        sensorw--;
        sensorh--;
        int pixw = (int) Math.floor(sensorw * x1);

        int pixwidth = (int) Math.floor(sensorw * x2);
        int pixh = (int) Math.floor(sensorh * y1);

        int pixheight = (int) Math.floor(sensorh * y2);
        MeteringRectangle meteringRectangle = new MeteringRectangle(pixw, pixh, pixwidth, pixheight, MeteringRectangle.METERING_WEIGHT_MAX);

        meteringRegions = new MeteringRectangle[]{meteringRectangle};

        // Only the preview is restarted to pick up the new region; during capture sequences the
        // region applies to requests built afterwards.
        if (mState == CameraSequenceState.STATE_PREVIEW) {

            restartPreviewFrames();
        }
    }

    /**
     * Stored on the main handler and read only by setUpImageReaders, so it must be set before
     * completeInit.
     */
    @Override
    public void setFullResolution(final int width, final int height) {
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {
                mFullSize = new Size(width, height);
            }
        }, mainHandler);
    }

    /**
     * Must be called before openCamera and setPreviewResolution, which read the reference.
     */
    @Override
    public void setPreviewHolder(AspectRatioSafeFrameLayout ph) {
        mPreviewHolderRef = new WeakReference<AspectRatioSafeFrameLayout>(ph);
    }

    @Override
    public void setPreviewResolution(final int width, final int height) {

        // Set on the caller's thread before the view work is posted; completeInit and getFov read
        // it.
        mPreviewSize = new Size(width, height);

        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {
                AspectRatioSafeFrameLayout container = mPreviewHolderRef.get();
                if (null == container) {
                    return;
                }
                // The aspect ratio is given as height over width, so 1920x1080 gives 0.5625.
                container.setAspectRatio((float) height / width);

            }
        }, mainHandler);
    }

    /**
     * Starts normal preview as the repeating request and adds one extra frame focused at the
     * minimum focus distance, which previewCallback tags as GeneralPreview.
     */
    @Override
    public void startPreviewFrames() {

        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    mState = CameraSequenceState.STATE_PREVIEW;
                    CaptureRequest request = getPreviewFramesRequest();
                    mCaptureSession.setRepeatingRequest(request, previewCallback, mBackgroundHandler);
                    // one extra frame focused at the minimum focus distance
                    mCaptureSession.capture(getFixedFocusPreviewRequest(getMinimumFocusDistance()), previewCallback, mBackgroundHandler);

                } catch (RuntimeException | CameraAccessException e) {
                    FourFCameraIntegrationWrapper.fatalError();
                }
            }
        }, mainHandler);
    }

    /**
     * Pauses preview analysis and blocks until the camera confirms. The paused request repeats
     * into the preview reader with its frames tagged Discard. Once a result reports the flash off,
     * repeating stops, the sequence completes and onCaptureSequenceCompleted opens the latch. A
     * submit failure opens the latch at once and is fatal.
     */
    @Override
    public void stopPreviewFrames() {
        final CountDownLatch latch = new CountDownLatch(1);
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {

                try {
                    final CaptureRequest captureRequest = getPausedPreviewFramesRequest();
                    // A null handler means these callbacks run on the looper of the thread that
                    // submits the request.
                    FourFCamera2.this.mCaptureSession.setRepeatingRequest(captureRequest, new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                            latch.countDown();
                        }

                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            mPreviewImageTaggingQueue.addMetadata(result, request, CapturePurpose.Discard);

                            // stop once the flash is reported off
                            if (result.get(CaptureResult.FLASH_MODE) != null) {
                                if (result.get(CaptureResult.FLASH_MODE) == CaptureResult.FLASH_MODE_OFF) {
                                    try {
                                        FourFCamera2.this.mCaptureSession.stopRepeating();
                                    } catch (RuntimeException | CameraAccessException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }, null);
                } catch (RuntimeException | CameraAccessException e) {
                    latch.countDown();
                    FourFCameraIntegrationWrapper.fatalError();
                }


            }
        }, mainHandler);

        try {
            latch.await();
        } catch (InterruptedException e) {
            FourFCameraIntegrationWrapper.fatalError();
        }
    }

    /**
     * Autofocus stills use the AF and AE trigger sequence; the JPEG arrives later through the
     * still queue.
     */
    @Override
    public void takePicture() {
        begin_pre_catpure();
    }

    /**
     * Starts a fixed-focus still. The distance is clamped to the minimum focus distance, and the
     * idle request repeats at that distance so preCaptureCallbackFixedFocus can fire the still
     * once AE converges.
     */
    @Override
    public void takePictureFixedFocus(final float focusDistance_cm) {
        AndroidHelper.runWithHandlerAndWait(new Runnable() {
            @Override
            public void run() {

                try {
                    float effective_focus_cm = Math.max(focusDistance_cm, getMinimumFocusDistance());

                    // Going straight to STATE_PRECAPTURE, without STATE_AWAITING_PRECAPTURE, means
                    // the very first result already counts toward the convergence check.
                    mState = CameraSequenceState.STATE_PRECAPTURE;
                    mCaptureSession.setRepeatingRequest(getPreCaptureRequestFixedFocus_idle(effective_focus_cm, USE_FLASH), preCaptureCallbackFixedFocus, mBackgroundHandler);
                } catch (RuntimeException | CameraAccessException e) {
                    FourFCameraIntegrationWrapper.fatalError();
                }

            }
        }, mainHandler);
    }
}
