/*
 * Request for GET_SESSION_STATUS_ASYNC that carries only a session id, filled in through
 * setSessionId; the one-argument constructor keeps the payload but sends it under a method the
 * caller chooses.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.session.GetSessionStatusAsyncResponse;

public class GetSessionStatusAsyncRequest extends DrateRiaRequest<GetSessionStatusAsyncResponse> {

    private String sessionId;

    public GetSessionStatusAsyncRequest() {
        this(VeridiumIDAPIMethod.GET_SESSION_STATUS_ASYNC);
    }

    /**
     * Both constructors end here, because the no-argument one delegates with the default method.
     */
    public GetSessionStatusAsyncRequest(VeridiumIDAPIMethod method) {
        super(method);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
