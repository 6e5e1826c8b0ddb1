/*
 * Lists secrets fetched from the server together with a last-update marker, both as public mutable
 * fields.
 */
package com.drateria.sdk.client.api.response.ad;

import com.drateria.sdk.client.api.model.domain.server.DrateRiaSecret;
import com.drateria.sdk.client.api.request.ad.GetSecretsRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

import java.util.ArrayList;

public class GetSecretsResponse extends DrateRiaResponse<GetSecretsRequest> {

    /**
     * The secrets
     */
    public ArrayList<DrateRiaSecret> secrets;

    /**
     * Kept as a raw string; nothing in this class parses it.
     */
    public String lastUpdateSecrets;
}
