package com.drateria.sdk.fourf.camera;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * Camera abstraction for four-finger capture, driven by the FourF engine: it opens the rear camera,
 * picks the preview and still sizes from the lists, streams preview frames and takes stills, all
 * delivered through {@link FourFCameraIntegrationWrapper}. Distances are in cm.
 */
public interface IFourFCamera {

    void openCamera();

    void closeCamera();

    void completeInit();

    float getFov();

    float getMinimumFocusDistance();

    boolean getAutoFocusReliable();

    boolean getDistanceFromFocusCapable();

    boolean getDistanceFromFocusAccurate();

    boolean getManualFocusCapable();

    int[] getFullResolutionList();

    int[] getPreviewResolutionList();

    int getRotation();

    /**
     * The region is given as left, top, width and height, not as right and bottom edges.
     */
    void setExposureRegion(float left, float top, float width, float height);

    /**
     * width and height should be a pair taken from getFullResolutionList.
     */
    void setFullResolution(int width, int height);

    /**
     * width and height should be a pair taken from getPreviewResolutionList.
     */
    void setPreviewResolution(int width, int height);

    void setPreviewHolder(AspectRatioSafeFrameLayout previewHolder);

    void requestPreviewFixedFocus(float distance_cm);

    void startPreviewFrames();

    void stopPreviewFrames();

    void takePicture();

    /**
     * Like takePicture, but with the lens held at distance_cm for the still.
     */
    void takePictureFixedFocus(float distance_cm);
}
