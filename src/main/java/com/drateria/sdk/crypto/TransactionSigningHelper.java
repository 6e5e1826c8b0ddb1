package com.drateria.sdk.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

/**
 * Signs transaction data with a private key kept in the AndroidKeyStore.
 */
public final class TransactionSigningHelper {

    /**
     * Signs the data with the private key stored under the alias, using the named signature
     * algorithm (e.g. SHA256withECDSA). A missing alias, or an entry that holds no private key,
     * throws UnrecoverableEntryException.
     */
    public static byte[] signData(String keyAlias, byte[] data, String algorithm)
            throws KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, IOException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new UnrecoverableEntryException("No private key in AndroidKeystore for alias=" + keyAlias);
        }
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        signature.update(data);
        return signature.sign();
    }
}
