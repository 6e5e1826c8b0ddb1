/*
 * Reads the static flags that PlatformBiometricAuthenticator sets when constructed; both stay
 * false until an instance has been built.
 */
package com.drateria.sdk.biometric;

import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;

public class PlatformBiometricModuleValidator implements IBiometricsValidator {

    @Override
    public boolean isAvailable() {
        return PlatformBiometricAuthenticator.isAvailable;
    }

    @Override
    public boolean isEnrollmentSupported() {
        return PlatformBiometricAuthenticator.isEnrollmentSupported;
    }

}
