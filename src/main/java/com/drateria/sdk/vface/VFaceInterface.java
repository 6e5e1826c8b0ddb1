package com.drateria.sdk.vface;

public interface VFaceInterface {
    String UID = "VFACE";
    /**
     * Filled in from native code at class init, which triggers the library load in
     * VFaceIntegrationWrapper.
     */
    String PUBLIC_VERSION = VFaceIntegrationWrapper.version();
}
