/*
 * Request for the GET_SESSION method carrying a session id that is set after construction; the
 * second constructor lets the same payload be sent under another method.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.session.GetSessionResponse;

public class GetSessionRequest extends DrateRiaRequest<GetSessionResponse> {

    /**
     * Null until setSessionId is called.
     */
    private String sessionId;

    public GetSessionRequest() {
        this(VeridiumIDAPIMethod.GET_SESSION);
    }

    public GetSessionRequest(VeridiumIDAPIMethod method) {
        super(method);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
