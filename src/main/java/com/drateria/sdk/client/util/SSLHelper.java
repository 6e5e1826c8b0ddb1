package com.drateria.sdk.client.util;

import android.util.Base64;

import com.drateria.sdk.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

public final class SSLHelper {

    /**
     * Opens a Base64 PKCS#12 (the form the server hands out certificates in) with its password.
     */
    public static KeyStore createKeyStore(String certificate, String certificatePass) throws Exception {
        return SecurityUtils.loadPKCS12Keystore(
                new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)),
                certificatePass.toCharArray());
    }
}
