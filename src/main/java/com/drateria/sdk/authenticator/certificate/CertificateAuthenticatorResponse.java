package com.drateria.sdk.authenticator.certificate;

import android.os.Bundle;

/**
 * The result a certificate authentication hands back: the signature, its algorithm and the
 * signing certificate's encoded bytes.
 */
public class CertificateAuthenticatorResponse {

    private final byte[] mSignedData;
    private final String mAlgorithm;
    private final byte[] mCertificate;

    public CertificateAuthenticatorResponse(byte[] signedData, String algorithm, byte[] certificate) {
        mSignedData = signedData;
        mAlgorithm = algorithm;
        mCertificate = certificate;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putByteArray("signedData", mSignedData);
        bundle.putString("algorithm", mAlgorithm);
        bundle.putByteArray("certificate", mCertificate);
        return bundle;
    }
}
