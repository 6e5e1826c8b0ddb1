package com.drateria.sdk.vface.camera;

/**
 * Bridge to native code that receives frames and camera failures.
 */
public class VFaceCameraIntegrationWrapper {

  public static native void fatalError();

  /**
   * This camera always passes encoding 0.
   */
  public static native void processPreviewFrame(byte[] input, int encoding);
}
