/*
 * Reads an authenticator's error out of the same nested Bundle layout used for signed responses,
 * always returning an error object and never null. Missing or empty data yields an empty name with
 * ERROR_CODE_UNKNOWN. The certificate authenticator reports through its own nested error bundle
 * and never marks the key invalidated. Every other name reads a code, a message and a
 * permanent-key-loss flag directly from its sub-bundle.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class AuthenticatorErrorResponse {

    /**
     * Matches the default passed to getInt in both branches, so an absent code is
     * indistinguishable from an unknown one.
     */
    public static final int ERROR_CODE_UNKNOWN = -1;

    private final String mName;
    private final int mErrorCode;
    private final String mErrorMessage;
    private final boolean mIsInvalidated;

    public AuthenticatorErrorResponse(String name, boolean isInvalidated, int errorCode, String errorMessage) {
        mName = name;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mIsInvalidated = isInvalidated;
    }

    public static AuthenticatorErrorResponse fromBundle(Bundle bundle) {
        Bundle authenticationDataBundle = null;
        if (bundle != null) {
            authenticationDataBundle = bundle
                    .getBundle("com.drateria.sdk.AUTHENTICATION_DATA");
        }
        if (authenticationDataBundle == null) {
            // Null input or no authentication-data entry: there is no name to report, so "" is
            // used.
            return new AuthenticatorErrorResponse("", false, ERROR_CODE_UNKNOWN, null);
        }
        Set<String> keys = authenticationDataBundle.keySet();
        Iterator<String> iterator = keys.iterator();
        // Only the first key's error is read; any others are ignored.
        if (iterator.hasNext()) {
            String name = iterator.next();
            Bundle authenticationDataToBeSignedBundle = authenticationDataBundle.getBundle(name);
            if (authenticationDataToBeSignedBundle == null) {
                // The name is known but it carries no data, so only the name survives.
                return new AuthenticatorErrorResponse(name, false, ERROR_CODE_UNKNOWN, null);
            }
            if ("CERTIFICATE".equals(name)) {
                // The certificate error bundle must be present; reading from a missing one throws.
                Bundle certificateAuthenticatorErrorBundle = authenticationDataToBeSignedBundle.getBundle("com.drateria.sdk.authenticator.certificate.ERROR");
                int errorCode = certificateAuthenticatorErrorBundle.getInt("com.drateria.sdk.authenticator.certificate.ERROR_CODE", -1);
                String errorMessage = certificateAuthenticatorErrorBundle.getString("com.drateria.sdk.authenticator.certificate.ERROR_MESSAGE");
                return new AuthenticatorErrorResponse(name, false, errorCode, errorMessage);
            } else {
                int errorCode = authenticationDataToBeSignedBundle.getInt("com.drateria.sdk.ERROR_CODE", -1);
                String errorMessage = authenticationDataToBeSignedBundle.getString("com.drateria.sdk.ERRORMSG", null);
                // True only when the flag is present and set; the flag is absent for certificate
                // errors.
                boolean isInvalidated = authenticationDataToBeSignedBundle.getBoolean("com.drateria.sdk.KEY_DISAPPEARED_PERMANENTLY", false);
                return new AuthenticatorErrorResponse(name, isInvalidated, errorCode, errorMessage);
            }
        }
        // Reached when the authentication-data bundle exists but holds no keys.
        return new AuthenticatorErrorResponse("", false, ERROR_CODE_UNKNOWN, null);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getName() {
        return mName;
    }

    public boolean isInvalidated() {
        return mIsInvalidated;
    }
}
