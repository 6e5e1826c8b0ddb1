/*
 * Provides helpers for biometric compatibility: a throwaway cipher CryptoObject for probing strong
 * authentication, and matching of the device model against resource string arrays, either exactly
 * or by prefix, gated by API level. PlatformBiometricManager uses the probe and the exact-match
 * allowlist.
 */
package com.drateria.sdk.biometric;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.drateria.sdk.integrations.fingerprint.R;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Utility functions for biometric prompt compatibility.
 */
class Utils {
    // Keystore alias of the key used for probing whether the device supports biometric authentication.
    private static final String TEST_KEY_NAME = "com.drateria.sdk.biometric.TEST_KEY";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Obtains a dummy {@link BiometricPrompt.CryptoObject} that can be used for testing whether
     * biometric authentication is possible.
     *
     * <p>This method always returns a new object instead of a cached instance.
     *
     * @return the {@link BiometricPrompt.CryptoObject}, or {@code null} if one could not be obtained.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    static BiometricPrompt.CryptoObject createTestCryptoObject() {
        // Generates an AES/CBC/PKCS7 key under the single fixed test alias rather than a new alias
        // per call, then initializes an encrypting cipher with it. The key sets no
        // user-authentication requirement. Any failure, such as a missing keystore or provider,
        // yields null.
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            KeyGenParameterSpec keySpec =
                    new KeyGenParameterSpec.Builder(
                            TEST_KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
            keyGenerator.init(keySpec);
            SecretKey key = keyGenerator.generateKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new BiometricPrompt.CryptoObject(cipher);
        } catch (Exception e) {
            // No crypto object could be created; the caller falls back to other checks.
        }
        return null;
    }

    /**
     * Consults the exact-match allowlist only below API 30; from API 30 on, it always returns
     * false.
     */
    static boolean canAssumeStrongBiometrics(Context context, String packageMODEL) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return isModelInList(context, packageMODEL, R.array.drateria_assume_strong_biometrics_models);
        } else {
            return false;
        }
    }

    /**
     * Compares the model with each array entry exactly and case-sensitively; a null model never
     * matches.
     */
    private static boolean isModelInList(Context context, String packageMODEL, int key) {
        if (packageMODEL == null) {
            return false;
        }
        String[] models = context.getResources().getStringArray(key);
        for (String model : models) {
            if (packageMODEL.equals(model)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by prefix: model ABC-123 matches entry ABC, but entry ABC-1234 does not match it; a
     * null model never matches.
     */
    static boolean isModelInPrefixList(Context context, String packageMODEL, int key) {
        if (packageMODEL == null) {
            return false;
        }
        String[] models = context.getResources().getStringArray(key);
        for (String model : models) {
            if (packageMODEL.startsWith(model)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only on API 28 or 29, and only when the model starts with an entry of the
     * hide-instantly prefix list.
     */
    static boolean shouldAlwaysHideFingerprintDialogInstantly(
            Context context,
            String packageMODEL
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return false;
        }

        return isModelInPrefixList(
                context,
                packageMODEL,
                R.array.drateria_hide_fingerprint_instantly_prefixes
        );
    }

    /**
     * Applies only on API 28 exactly; other levels return false before the prefix list is read.
     */
    static boolean shouldUseFingerprintForCrypto(Context context, String packageMODEL) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            return false;
        }

        return isModelInPrefixList(
                context,
                packageMODEL,
                R.array.drateria_crypto_fingerprint_fallback_prefixes
        );
    }
}
