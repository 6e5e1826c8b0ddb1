package com.drateria.sdk.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

/**
 * Master keys kept in the AndroidKeyStore, addressed by their alias.
 */
public final class MasterKeys {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final int KEY_SIZE = 256;

    /**
     * Spec of a 256-bit AES key for GCM without padding, stored under the given alias.
     */
    public static KeyGenParameterSpec createAESGCMSpec(String keyAlias) {
        return new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE)
                .build();
    }

    /**
     * Generates the key of the spec unless its alias already exists, and returns the alias. An
     * existing key is kept, so data encrypted with it stays readable.
     */
    public static String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException, IOException {
        String alias = spec.getKeystoreAlias();
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // AndroidKeyStore is held by the system, not read from a stream, so it is loaded with null
        // before any lookup.
        keyStore.load(null);
        // Generating under an existing alias would replace that key, so the check must come first.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }
        return alias;
    }
}
