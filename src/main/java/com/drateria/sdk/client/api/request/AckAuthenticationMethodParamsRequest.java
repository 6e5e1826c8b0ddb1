/*
 * Request for the ACK_AUTHENTICATION_METHOD_PARAMS method, answered with
 * AckAuthenticationMethodParamsResponse and carrying a single name value that stays null until
 * setName is called.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.AckAuthenticationMethodParamsResponse;

public class AckAuthenticationMethodParamsRequest extends DrateRiaRequest<AckAuthenticationMethodParamsResponse> {

    private String name;

    public AckAuthenticationMethodParamsRequest() {
        super(VeridiumIDAPIMethod.ACK_AUTHENTICATION_METHOD_PARAMS);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
