package com.drateria.sdk.vface;

public interface VFaceInterface {
    String UID = "VFACE";
    /**
     * Filled in from the face engine at class init, through VFaceIntegrationWrapper.
     */
    String PUBLIC_VERSION = VFaceIntegrationWrapper.version();
}
