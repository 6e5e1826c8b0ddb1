package com.drateria.sdk.core.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;

import java.security.Signature;

/**
 * The signature an authentication unlocks, carried to and from the platform's prompt or
 * fingerprint manager.
 */
public class CryptoObject {

    private final Signature mSignature;

    public CryptoObject(Signature signature) {
        mSignature = signature;
    }

    public Signature getSignature() {
        return mSignature;
    }

    public BiometricPrompt.CryptoObject wrapToBiometricPrompt() {
        return new BiometricPrompt.CryptoObject(mSignature);
    }

    public FingerprintManager.CryptoObject wrapToFingerprintManager() {
        return new FingerprintManager.CryptoObject(mSignature);
    }

    /**
     * @return null for a result that carries no crypto object (an authentication without one)
     */
    public static CryptoObject from(BiometricPrompt.CryptoObject crypto) {
        return crypto != null ? new CryptoObject(crypto.getSignature()) : null;
    }

    /**
     * @return null for a result that carries no crypto object (an authentication without one)
     */
    public static CryptoObject from(FingerprintManager.CryptoObject crypto) {
        return crypto != null ? new CryptoObject(crypto.getSignature()) : null;
    }
}
