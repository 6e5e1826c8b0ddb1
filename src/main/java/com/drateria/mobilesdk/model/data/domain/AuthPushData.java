/*
 * Mutable holder for a session id and the auth methods offered for it. The array is stored and
 * returned without copying.
 */
package com.drateria.mobilesdk.model.data.domain;

public class AuthPushData {

    private String[] authMethods;
    private String sessionId;

    public AuthPushData(final String sessionId, String[] authMethods) {
        this.sessionId = sessionId;
        this.authMethods = authMethods;
    }

    public String[] getAuthMethods() {
        return authMethods;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setAuthMethods(String[] authMethods) {
        this.authMethods = authMethods;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
