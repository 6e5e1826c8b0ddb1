/*
 * Response to GetPairingInfoRequest carrying a member definition, a string-to-string settings map,
 * a lastUpdate string and two URL strings, all public and mutable.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.DrateRiaMemberDefinitionEx;
import com.drateria.sdk.client.api.request.GetPairingInfoRequest;

import java.util.Map;

public class GetPairingInfoResponse extends DrateRiaResponse<GetPairingInfoRequest> {
    public DrateRiaMemberDefinitionEx definition;

    public Map<String, String> systemSettings;

    public String lastUpdate;

    public String websecUrl;

    public String dmzUrl;
}
