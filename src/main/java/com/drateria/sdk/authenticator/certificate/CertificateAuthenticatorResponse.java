/*
 * Carries a successful certificate signature out of the authenticator. toBundle puts the
 * signature, the algorithm name and the certificate bytes in a new Bundle under fully qualified
 * keys, so they can travel in an Intent result.
 */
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

    /**
     * The arrays are kept as passed in, without a copy, so changes the caller makes to them later
     * show up in every bundle built afterwards.
     */
    public CertificateAuthenticatorResponse(byte[] signedData, String algorithm, byte[] certificate) {
        mSignedData = signedData;
        mAlgorithm = algorithm;
        mCertificate = certificate;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putByteArray("com.drateria.sdk.authenticator.certificate.SIGNED_DATA", mSignedData);
        bundle.putString("com.drateria.sdk.authenticator.certificate.ALGORITHM", mAlgorithm);
        bundle.putByteArray("com.drateria.sdk.authenticator.certificate.CERTIFICATE", mCertificate);
        return bundle;
    }
}
