package com.drateria.sdk.model.biometrics.packaging;

import com.drateria.sdk.model.domain.PackagingFormat;

/**
 * Packs the templates of one biometric into the bytes of one format for the server.
 */
public interface IBiometricTemplatePackager {

    /**
     * biometricUID should equal getSupportedBiometricUID(); data holds one template per entry.
     */
    byte[] pack(String biometricUID, byte[][] data);

    String getPackagingVersion();

    String getSupportedBiometricUID();

    PackagingFormat getSupportedFormat();
}
