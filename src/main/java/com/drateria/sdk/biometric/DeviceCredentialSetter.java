/*
 * Sets whether a BiometricPrompt builder allows falling back to the device credential, and returns
 * the same builder so calls can be chained.
 */
package com.drateria.sdk.biometric;

import android.hardware.biometrics.BiometricPrompt;

public final class DeviceCredentialSetter {
    public static BiometricPrompt.Builder applyDeviceCredentialAllowed(
            BiometricPrompt.Builder builder,
            boolean deviceCredentialAllowed) {
        return builder.setDeviceCredentialAllowed(deviceCredentialAllowed);
    }
}
