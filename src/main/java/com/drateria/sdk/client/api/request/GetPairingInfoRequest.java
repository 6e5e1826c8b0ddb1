/*
 * Request for the GET_PAIRING_INFO method carrying a single token string, null until setToken is
 * called, and typed to answer with GetPairingInfoResponse.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetPairingInfoResponse;

public class GetPairingInfoRequest extends DrateRiaRequest<GetPairingInfoResponse> {

    private String token;

    public GetPairingInfoRequest() {
        super(VeridiumIDAPIMethod.GET_PAIRING_INFO);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
