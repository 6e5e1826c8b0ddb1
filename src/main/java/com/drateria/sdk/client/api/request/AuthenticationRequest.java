package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;

/**
 * Declared with the raw request type, so no response type is fixed at compile time.
 */
public class AuthenticationRequest extends DrateRiaRequest {

    public AuthenticationRequest() {
        super(VeridiumIDAPIMethod.AUTHENTICATION_REQUEST);
    }
}
