package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

/**
 * Where an authentication session stands.
 */
public class SessionStatusResponse<T extends DrateRiaRequest> extends DrateRiaResponse<T> {

    /**
     * Both fields are strings, so a status name the client does not know still parses.
     */
    public String sessionId;

    /**
     * A SessionStatus name: CREATED, AUTHENTICATING, AUTHENTICATED, FAILED, TIMEOUT, ...
     */
    public String status;
}
