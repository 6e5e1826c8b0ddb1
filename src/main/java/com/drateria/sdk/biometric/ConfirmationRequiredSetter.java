/*
 * Sets whether a BiometricPrompt builder requires explicit user confirmation, and returns the same
 * builder so calls can be chained.
 */
package com.drateria.sdk.biometric;

import android.hardware.biometrics.BiometricPrompt;

public final class ConfirmationRequiredSetter {
    public static BiometricPrompt.Builder applyConfirmationRequired(
            BiometricPrompt.Builder builder,
            boolean confirmationRequired) {
        return builder.setConfirmationRequired(confirmationRequired);
    }
}
