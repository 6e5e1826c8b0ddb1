/*
 * Request for GET_SESSION_STATUS holding a single session id set through its setter; the default
 * constructor chains to the one-argument constructor with that method.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.session.GetSessionStatusResponse;

public class GetSessionStatusRequest extends DrateRiaRequest<GetSessionStatusResponse> {

    /**
     * Stays null if setSessionId is never called before sending.
     */
    private String sessionId;

    public GetSessionStatusRequest() {
        this(VeridiumIDAPIMethod.GET_SESSION_STATUS);
    }

    public GetSessionStatusRequest(VeridiumIDAPIMethod method) {
        super(method);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
