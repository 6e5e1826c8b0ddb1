package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.AckAuthenticationMethodParamsRequest;

/**
 * Holds no fields of its own; only what DrateRiaResponse provides.
 */
public class AckAuthenticationMethodParamsResponse extends DrateRiaResponse<AckAuthenticationMethodParamsRequest> {

    public AckAuthenticationMethodParamsResponse() {

    }
}
