/*
 * Answers whether biometric hardware exists and whether authentication can succeed, picking a
 * source by API level. From API 30 it asks BiometricManager for strong-biometric status. On API 29
 * it probes with a test crypto object, then falls back to a model allowlist and
 * FingerprintManager. Below that it uses FingerprintManager, then Spass if set.
 */
package com.drateria.sdk.biometric;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Compat class for using native Android API for determining biometric availablity
 */
class PlatformBiometricManager {

    private final Context mContext;

    private FingerprintManager mFingerprintManager;
    private Spass mSpass;
    // since API 29 it should be ok to use BiometricManager APIs
    private BiometricManager mBiometricManager;

    /**
     * mBiometricManager stays null below API 29, and every check guards against that.
     * FingerprintManager is requested on all levels, and getSystemService can return null for it.
     */
    @SuppressLint("WrongConstant")
    PlatformBiometricManager(Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= 29) {
            mBiometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
        }

        mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * Returns a BiometricManager status code. It first tries canAuthenticate with a fresh test
     * CryptoObject by reflection, and falls through on a null crypto object, a non-Integer result
     * or any caught exception. Allowlisted models then use the plain canAuthenticate result.
     * Otherwise, no FingerprintManager or no hardware gives NO_HARDWARE, no enrolled fingerprints
     * gives NONE_ENROLLED, and anything else gives SUCCESS.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private int canAuthenticateWithStrongAuthenticator() {
        try {
            Method canAuthenticateWithCryptoObject = BiometricManager.class.getMethod(
                    "canAuthenticate", BiometricPrompt.CryptoObject.class);
            BiometricPrompt.CryptoObject testCrypto = Utils.createTestCryptoObject();
            if (testCrypto != null) {
                final Object resultObj =
                        canAuthenticateWithCryptoObject.invoke(mBiometricManager, testCrypto);
                if (resultObj instanceof Integer) {
                    return (int) resultObj;
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException ignored) {
            // We've already checked for the API level which this method was added, so it'll be
            // available here, and all inputs are valid. No other exceptions are expected.
        }

        if (Utils.canAssumeStrongBiometrics(mContext, Build.MODEL)) {
            return mBiometricManager.canAuthenticate();
        }

        if (mFingerprintManager == null
                || !mFingerprintManager.isHardwareDetected()) {
            return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        } else {
            // At this point, we know the device has a fingerprint sensor. However, the user may not
            // have enrolled any fingerprints to that sensor.
            if (!mFingerprintManager.hasEnrolledFingerprints()) {
                return BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
            } else {
                // Hardware is present and fingerprints are enrolled, assume that the biometric sensor is
                // available.
                return BiometricManager.BIOMETRIC_SUCCESS;
            }
        }
    }

    /**
     * Checks run from the newest API to the oldest, and the first one that applies decides. For
     * example, on API 29 with a BiometricManager, the result comes only from
     * canAuthenticateWithStrongAuthenticator.
     */
    @SuppressLint("MissingPermission")
    boolean canAuthenticate() {
        if (Build.VERSION.SDK_INT >= 30 && mBiometricManager != null) {
            return BiometricManagerHelper.canAuthenticate(mBiometricManager,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mBiometricManager != null) {
            return canAuthenticateWithStrongAuthenticator() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if(mFingerprintManager != null) {
            return mFingerprintManager.hasEnrolledFingerprints();
        }

        if(mSpass != null) {
            try{
                SpassFingerprint spassFP = new SpassFingerprint(mContext);
                return spassFP.hasRegisteredFinger();
            }
            catch (UnsupportedOperationException ex){
                return false;
            }
        }
        return false;
    }

    /**
     * On API 29 and above, only a missing or unavailable sensor counts as no hardware, so
     * BIOMETRIC_ERROR_NONE_ENROLLED still returns true.
     */
    @SuppressLint("MissingPermission")
    boolean hasBiometrics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mBiometricManager != null) {
            final int authResult = mBiometricManager.canAuthenticate();
            return authResult != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    && authResult != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        }
        if (mFingerprintManager != null) {
            return mFingerprintManager.isHardwareDetected();
        }
        if (mSpass != null) {
            return mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        }
        return false;
    }

}
