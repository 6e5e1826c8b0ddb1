package com.drateria.banking.model.data.domain;

/**
 * Pairs a session id with an authentication code; the constructor takes the session id first, then
 * the code.
 */
public class ValidateAuthenticationRequest {
    public final String veridiumAuthenticationCode;
    public final String sessionId;

    public ValidateAuthenticationRequest(String sessionId, String code){
        this.sessionId = sessionId;
        this.veridiumAuthenticationCode = code;
    }
}
