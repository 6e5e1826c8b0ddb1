/*
 * Carries three independent, nullable credentials fixed at construction. The constructor does not
 * require any of them or limit how many are set, so callers must check each getter for null.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

/**
 * Holds an identity token, an authentication code or an offline otp.
 */
public class IdentityToken {

    private final String mIdentityToken;
    private final AuthenticationCode mAuthenticationCode;
    private final String mOfflineOtp;

    public IdentityToken(String identityToken, AuthenticationCode authenticationCode, String offlineOtp) {
        mIdentityToken = identityToken;
        mAuthenticationCode = authenticationCode;
        mOfflineOtp = offlineOtp;
    }

    public AuthenticationCode getAuthenticationCode() {
        return mAuthenticationCode;
    }

    public String getIdentityToken() {
        return mIdentityToken;
    }

    public String getOfflineOtp() {
        return mOfflineOtp;
    }

    @Override
    public String toString() {
        // Prints presence flags only, so credential values never reach logs; isBopsToken reflects
        // mIdentityToken.
        return "IdentityToken{" +
                "isBopsToken='" + (mIdentityToken != null) + '\'' +
                ", isAuthenticationCode=" + (mAuthenticationCode != null) +
                ", isOfflineOtp='" + (mOfflineOtp != null) + '\'' +
                '}';
    }
}
