/*
 * Opens a PKCS12 keystore from a stream with its password. A wrong password or malformed data
 * surfaces as one of the declared exceptions.
 */
package com.drateria.sdk.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public final class SecurityUtils {

    /**
     * Loads a PKCS12 keystore from the stream, opened with the given password.
     */
    public static KeyStore loadPKCS12Keystore(InputStream inputStream, char[] password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A null stream yields a new, empty keystore.
        keyStore.load(inputStream, password);
        return keyStore;
    }
}
