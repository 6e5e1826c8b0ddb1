package com.drateria.banking.model.data.domain;

/**
 * Result of a banking authentication: a status from the enum below, an optional error, session
 * ids, a text field and an identity token that carries the user-behaviour outputs. All fields are
 * public and assigned from outside.
 */
public class AuthenticationBankingResponse {

    public AuthenticationStatus status;
    public com.drateria.mobilesdk.model.data.domain.ErrorResponse error;
    public String sessionId;
    public AuthenticationBankingResponse.IdentityTokenPublic identityToken;
    public String mUbaResultText;

    public String bopsSessionId;

    public static class IdentityTokenPublic {
        public UserBehaviourOutput ubaOutput;
        public UserBehaviourOutput ubaContextOutput;
    }

    public enum AuthenticationStatus {
        UNKNOWN,
        OPPORTUNITY,
        CREATED,
        AUTHENTICATING,
        AUTHENTICATED,
        AUTHENTICATED_BY_ADMIN,
        FAILED,
        TIMEOUT,
        COMPLETED,
        CANCELED,
    }
}
