package com.drateria.sdk.authenticator.certificate;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The data a certificate authentication needs: the bytes to sign, the Base64 issuer certificates
 * that filter the key's certificates, and the timeout in milliseconds.
 */
public class CertificateAuthenticatorRequestOptions {

    /**
     * The keys are short names and are local to this class; toBundle and fromBundle must keep
     * using the same three.
     */
    private static final String KEY_SIGNING_DATA = "signingData";
    private static final String KEY_ISSUERS = "issuers";
    private static final String KEY_TIMEOUT = "timeout";

    private final byte[] mSigningData;
    private final List<String> mIssuers;
    private final long mTimeout;

    public CertificateAuthenticatorRequestOptions(byte[] signingData, List<String> issuers, long timeout) {
        mSigningData = signingData;
        mIssuers = issuers;
        mTimeout = timeout;
    }

    /**
     * Returns null when the bundle holds no data to sign.
     */
    public static CertificateAuthenticatorRequestOptions fromBundle(Bundle bundle) {
        byte[] signingData = bundle.getByteArray(KEY_SIGNING_DATA);
        if (signingData == null) {
            return null;
        }
        // Only the signing data is required. Missing issuers come back null, and a missing timeout
        // comes back as 0.
        return new CertificateAuthenticatorRequestOptions(signingData, bundle.getStringArrayList(KEY_ISSUERS), bundle.getLong(KEY_TIMEOUT));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY_SIGNING_DATA, mSigningData);
        // putStringArrayList takes only an ArrayList, so any other List is copied. Null issuers
        // stay null, and fromBundle returns them as null.
        bundle.putStringArrayList(KEY_ISSUERS, mIssuers != null ? new ArrayList<>(mIssuers) : null);
        bundle.putLong(KEY_TIMEOUT, mTimeout);
        return bundle;
    }

    public byte[] getSigningData() {
        return mSigningData;
    }

    public List<String> getIssuers() {
        return mIssuers;
    }

    public long getTimeout() {
        return mTimeout;
    }
}
