package com.drateria.sdk.fourf.camera;

import stubs.fourf.FourFEngineStandIn;

/**
 * Bridge from the cameras to the FourF engine: preview frames, stills and camera failures. The
 * engine is a native library that is not here; these calls go to its stand-in,
 * stubs.fourf.FourFEngineStandIn.
 */
public class FourFCameraIntegrationWrapper {

    /**
     * Each method forwards its arguments as they are, with no copy, check or thread change.
     */
    public static void fatalError() {
        FourFEngineStandIn.fatalError();
    }

    /**
     * A camera1 preview frame (NV21). The buffer goes back to the camera after this call.
     */
    public static void processPreviewFrame(byte[] frame) {
        // Because the buffer goes back to the camera afterwards, frame must not be used once this
        // returns.
        FourFEngineStandIn.processPreviewFrame(frame);
    }

    /**
     * A camera2 preview frame (YUV_420_888 planes); focus_cm is -1 when the lens distance is not
     * known.
     */
    public static void processCamera2PreviewFrame(ImagePlane[] planes, float focus_cm) {
        // The planes are ImagePlane copies, so they stay valid after the camera2 image is closed.
        FourFEngineStandIn.processCamera2PreviewFrame(planes, focus_cm);
    }

    /**
     * A camera2 preview frame taken with the lens at focus_cm.
     */
    public static void processCamera2FocusSweepFrame(ImagePlane[] planes, float focus_cm) {
        FourFEngineStandIn.processCamera2FocusSweepFrame(planes, focus_cm);
    }

    /**
     * A still picture as JPEG; focus_cm is -1 when the lens distance is not known.
     */
    public static void sendFullFrame(byte[] jpeg, float focus_cm) {
        // The JPEG bytes are passed on as they are, not decoded here.
        FourFEngineStandIn.sendFullFrame(jpeg, focus_cm);
    }
}
