package com.drateria.banking.model.data.domain;

/**
 * Holds a session id, a response string and an optional error.
 */
public class MobileAuthenticationResponse {
    public ErrorResponse error;
    public String bopsSessionResponse;
    public String sessionId;
}
