/*
 * Static bridge that forwards fatal errors and encoded preview frames to VFaceEngineStandIn.
 */
package com.drateria.sdk.vface.camera;

import stubs.vface.VFaceEngineStandIn;

public class VFaceCameraIntegrationWrapper {

  public static void fatalError() { VFaceEngineStandIn.fatalError(); }

  public static void processPreviewFrame(byte[] input, int encoding) { VFaceEngineStandIn.processPreviewFrame(input, encoding); }
}
