/*
 * Packs a failed certificate authentication into a new Bundle under two fully qualified keys, so
 * the code and message can travel in an Intent result. Whoever reads the bundle must use the same
 * two key strings that toBundle writes.
 */
package com.drateria.sdk.authenticator.certificate;

import android.os.Bundle;

/**
 * The error a certificate authentication hands back: one of CertificateAuthenticator's codes and
 * its message.
 */
public class CertificateAuthenticatorErrorResponse {

    private final int mErrorCode;
    private final String mErrorMessage;

    public CertificateAuthenticatorErrorResponse(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /**
     * Builds a new Bundle on each call; a null message is stored as a null string under its key.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("com.drateria.sdk.authenticator.certificate.ERROR_CODE", mErrorCode);
        bundle.putString("com.drateria.sdk.authenticator.certificate.ERROR_MESSAGE", mErrorMessage);
        return bundle;
    }
}
