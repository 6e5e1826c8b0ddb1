/*
 * Packages a 4F biometric in the FULL format by returning the first captured byte array as it is,
 * with no wrapping; the packaging version it reports is the engine's public version, read through
 * FourFInterface.
 */
package com.drateria.sdk.fourf;

import com.drateria.sdk.model.biometrics.packaging.AbstractBiometricTemplatePackager;
import com.drateria.sdk.model.domain.PackagingFormat;

public class FourFFullBiometricTemplatePackager extends AbstractBiometricTemplatePackager {

    private static final String UID = "4F";

    /**
     * Only the first array of data is returned; data must hold at least one element.
     */
    @Override
    public byte[] pack(String biometricUID, byte[][] data) {
        // A different UID is refused with an exception rather than packed, so data from another
        // biometric never passes through this packager.
        if (!UID.equals(biometricUID)) {
            throw new IllegalArgumentException("This packager can only package " + UID + ".");
        }
        return data[0];
    }

    @Override
    public String getPackagingVersion() {
        return FourFInterface.PUBLIC_VERSION;
    }

    @Override
    public String getSupportedBiometricUID() {
        return UID;
    }

    @Override
    public PackagingFormat getSupportedFormat() {
        return PackagingFormat.FULL;
    }
}
