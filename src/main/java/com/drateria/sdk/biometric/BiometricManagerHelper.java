/*
 * Forwards a platform BiometricManager availability query for the given authenticator flags and
 * returns its status code unchanged.
 */
package com.drateria.sdk.biometric;

import android.hardware.biometrics.BiometricManager;

public final class BiometricManagerHelper {
    public static int canAuthenticate(BiometricManager biometricManager, int authenticators) {
        return biometricManager.canAuthenticate(authenticators);
    }
}
