package com.drateria.sdk.orchestrator.internal.authentication.model;

import com.drateria.sdk.orchestrator.internal.registration.model.AuthenticationKey;

import java.util.Collections;
import java.util.List;

/**
 * Class that represents the result of authentication process.
 */
public class AuthenticationResult {

    /**
     * Status of a single authentication operation.
     */
    public enum Status {
        /**
         * Status indicates that authentication is ongoing.
         */
        AUTHENTICATING,
        /**
         * Status indicates that authentication has been completed successfully.
         */
        AUTHENTICATED,
        /**
         * Status indicates that authentication has been failed.
         */
        FAILED,
        /**
         * Status indicates that authentication has been canceled.
         */
        CANCELED,
    }

    /**
     * Status tells which factory built the result, and so which other fields carry data.
     */
    public final Status status;
    public final List<AuthenticatorAssertionResponse> authenticatorAssertionResponses;
    public final boolean isAuthenticatorInvalidated;
    /**
     * Not final, so it can be set after construction. Only authenticated() supplies keys; every
     * other factory leaves this null.
     */
    public List<AuthenticationKey> authenticationKeys;

    private AuthenticationResult(Status status,
                                 List<AuthenticatorAssertionResponse> authenticatorAssertionResponses,
                                 boolean isAuthenticatorInvalidated,
                                 List<AuthenticationKey> authenticationKeys) {
        this.status = status;
        this.authenticatorAssertionResponses = authenticatorAssertionResponses;
        this.isAuthenticatorInvalidated = isAuthenticatorInvalidated;
        this.authenticationKeys = authenticationKeys;
    }

    /**
     * Returns {@link AuthenticationResult} indicating that authentication has been completed successfully.
     * @param authenticatorAssertionResponses responses of the authenticators.
     * @param authenticationKeys authentication keys.
     * @return AuthenticationResult representing the success of authentication operation.
     */
    public static AuthenticationResult authenticated(List<AuthenticatorAssertionResponse> authenticatorAssertionResponses,
                                                     List<AuthenticationKey> authenticationKeys) {
        return new AuthenticationResult(Status.AUTHENTICATED, authenticatorAssertionResponses, false,
                authenticationKeys);
    }

    /**
     * Marks an in-progress step that carries the responses gathered so far. No keys are attached
     * yet.
     */
    public static AuthenticationResult authenticating(List<AuthenticatorAssertionResponse> authenticatorAssertionResponses) {
        return new AuthenticationResult(Status.AUTHENTICATING, authenticatorAssertionResponses, false,
                null);
    }

    /**
     * Returns {@link AuthenticationResult} indicating that authentication has been canceled.
     * @return AuthenticationResult representing the cancellation of authentication operation.
     */
    public static AuthenticationResult canceled() {
        // Canceled and failed results carry an empty, immutable response list rather than null, so
        // callers can iterate without a null check.
        return new AuthenticationResult(Status.CANCELED, Collections.<AuthenticatorAssertionResponse>emptyList(), false,
                null);
    }

    /**
     * Returns {@link AuthenticationResult} indicating that authentication has been failed.
     * @param isAuthenticatorInvalidated whether error is caused by key requiring re-enroll or not.
     * @return AuthenticationResult representing the failure of authentication operation.
     */
    public static AuthenticationResult failed(boolean isAuthenticatorInvalidated) {
        // Only a failed result can report an invalidated authenticator; every other factory passes
        // false.
        return new AuthenticationResult(Status.FAILED, Collections.<AuthenticatorAssertionResponse>emptyList(),
                isAuthenticatorInvalidated, null);
    }

    @Override
    public String toString() {
        // The authentication keys are not printed.
        return "AuthenticationResult{" +
                "status=" + status +
                ", authenticatorAssertionResponses=" + authenticatorAssertionResponses +
                ", isAuthenticatorInvalidated=" + isAuthenticatorInvalidated +
                '}';
    }
}
