/*
 * Wraps one loaded AndroidKeyStore behind an interface, so callers can check, fetch and create
 * AES-GCM secret keys by alias and ask whether a key sits in secure hardware. Impl.newInstance
 * loads the store once, and later lookups all use that instance. createSecretKey instead goes
 * through the provider's key generator, which stores the new key under the alias in the same
 * keystore. The hardware check asks the provider's SecretKeyFactory for key metadata and treats
 * non-secret keys and any failure as false.
 */
package com.drateria.sdk.security;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * A small view of the AndroidKeyStore: look up, create and describe secret keys by alias.
 */
public interface SimpleAndroidKeyStore {

    boolean containsAlias(String alias) throws KeyStoreException;

    /**
     * Returns null when no entry exists under the alias.
     */
    Key getKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

    /**
     * Creates an AES-GCM key under the alias (see {@link MasterKeys#createAESGCMSpec(String)}).
     */
    SecretKey createSecretKey(String alias)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException;

    /**
     * True when the key lives in secure hardware; a key the keystore cannot describe counts as
     * not hardware backed.
     */
    boolean isKeyInsideHardware(Key key);

    /**
     * The private constructor means instances come only from newInstance, which guarantees the
     * wrapped KeyStore was loaded before any call reaches it.
     */
    final class Impl implements SimpleAndroidKeyStore {

        private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

        private final KeyStore mKeyStore;

        private Impl(KeyStore keyStore) {
            mKeyStore = keyStore;
        }

        public static SimpleAndroidKeyStore newInstance()
                throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // AndroidKeyStore must be loaded, with a null parameter, before any query. Otherwise
            // the KeyStore methods throw KeyStoreException.
            keyStore.load(null);
            return new Impl(keyStore);
        }

        @Override
        public boolean containsAlias(String alias) throws KeyStoreException {
            return mKeyStore.containsAlias(alias);
        }

        @Override
        public Key getKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            // AndroidKeyStore entries take no password.
            return mKeyStore.getKey(alias, null);
        }

        @Override
        public SecretKey createSecretKey(String alias)
                throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            // No alias check is made here, unlike MasterKeys.getOrCreate, so a caller that must
            // keep an existing key checks containsAlias first.
            keyGenerator.init(MasterKeys.createAESGCMSpec(alias));
            return keyGenerator.generateKey();
        }

        @Override
        public boolean isKeyInsideHardware(Key key) {
            return isInsideSecureHardware(key);
        }

        /**
         * What {@link #isKeyInsideHardware(Key)} answers, for a key at hand without a keystore.
         */
        public static boolean isInsideSecureHardware(Key key) {
            // Only secret keys are checked, since the factory below is a SecretKeyFactory; public
            // and private keys return false.
            if (!(key instanceof SecretKey)) {
                return false;
            }
            try {
                // The factory is picked by the key's own algorithm, for example AES for keys made
                // by createSecretKey.
                SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_KEYSTORE);
                // Requesting KeyInfo returns the key's metadata rather than its material, which
                // the keystore does not export.
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec((SecretKey) key, KeyInfo.class);
                return keyInfo.isInsideSecureHardware();
            } catch (GeneralSecurityException e) {
                // A key from another provider, or one the factory cannot describe, ends up here
                // and counts as not hardware backed.
                return false;
            }
        }
    }
}
