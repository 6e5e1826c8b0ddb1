package com.drateria.sdk.biometric;

/**
 * The error and help codes the prompt reports to AuthenticationCallback; they are the framework's
 * biometric codes.
 */
public interface BiometricConstants {

    int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;

    int BIOMETRIC_ERROR_TIMEOUT = 3;

    int BIOMETRIC_ERROR_LOCKOUT = 7;

    int BIOMETRIC_ERROR_USER_CANCELED = 10;

    int BIOMETRIC_ERROR_NO_BIOMETRICS = 11;

    int BIOMETRIC_ERROR_HW_NOT_PRESENT = 12;

    int BIOMETRIC_ACQUIRED_INSUFFICIENT = 2;
}
