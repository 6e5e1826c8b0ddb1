package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RequestAuthenticationResponse;

/**
 * The fieldless form of RequestAuthenticationRequest, for the same method and answer.
 */
public class AuthenticationRequest extends DrateRiaRequest<RequestAuthenticationResponse> {

    public AuthenticationRequest() {
        super(VeridiumIDAPIMethod.AUTHENTICATION_REQUEST);
    }
}
