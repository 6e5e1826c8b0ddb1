package com.drateria.sdk.vface;

import com.drateria.sdk.model.biometrics.packaging.AbstractBiometricTemplatePackager;
import com.drateria.sdk.model.domain.PackagingFormat;

/**
 * Packages a VFace template in the FULL format by returning the first buffer of the supplied data
 * exactly as given. It first checks that the biometric UID is VFaceInterface.UID, and it reports
 * the engine version string as its packaging version.
 */
public class VFaceFullBiometricTemplatePackager extends AbstractBiometricTemplatePackager {

    @Override
    public byte[] pack(String biometricUID, byte[][] data) {
        // Any other UID is rejected with IllegalArgumentException before the data is read.
        if (!VFaceInterface.UID.equals(biometricUID)) {
            throw new IllegalArgumentException(
                    "This packager can only package " + VFaceInterface.UID + ".");
        }
        return data[0];
    }

    @Override
    public String getPackagingVersion() {
        return VFaceInterface.PUBLIC_VERSION;
    }

    @Override
    public String getSupportedBiometricUID() {
        return VFaceInterface.UID;
    }

    @Override
    public PackagingFormat getSupportedFormat() {
        return PackagingFormat.FULL;
    }

}
