/*
 * Builds the GET_SECRETS request, whose only own field is a lastUpdateSecrets string set through
 * its setter before getPayload serializes it.
 */
package com.drateria.sdk.client.api.request.ad;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.ad.GetSecretsResponse;

public class GetSecretsRequest extends DrateRiaRequest<GetSecretsResponse> {

    /**
     * Stays null until it is set. Under default Gson settings a null field is left out of the
     * body.
     */
    private String lastUpdateSecrets;

    public GetSecretsRequest() {
        super(VeridiumIDAPIMethod.GET_SECRETS);
    }

    public String getLastUpdateSecrets() {
        return lastUpdateSecrets;
    }

    public void setLastUpdateSecrets(String lastUpdateSecrets) {
        this.lastUpdateSecrets = lastUpdateSecrets;
    }
}
