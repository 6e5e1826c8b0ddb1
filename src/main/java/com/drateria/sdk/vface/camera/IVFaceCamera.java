/*
 * Contract for a camera source that opens, sizes its preview inside an AspectRatioSafeFrameLayout,
 * tunes exposure, reports field of view and rotation, and streams raw preview byte frames onward.
 */
package com.drateria.sdk.vface.camera;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

public interface IVFaceCamera {

  void adjustExposureBias(int amount);

  void closeCamera();

  float getFov();

  void completeInit();

  int[] getResolutionList();

  int getRotation();

  void openCamera();

  void sendPreviewFrame(byte[] preview);

  void setLockAutoExposure(boolean autoExposure);

  void setPreviewHolder(AspectRatioSafeFrameLayout previewHolder);

  void setResolution(int width, int height);

  void startPreviewFrames();

  void stopPreviewFrames();
}
