/*
 * Request for the GET_BIOMETRICS method carrying an array of matching pair tags.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetBiometricsResponse;

public class GetBiometricsRequest extends DrateRiaRequest<GetBiometricsResponse> {

    private String[] matchingPairTags;

    public GetBiometricsRequest() {
        super(VeridiumIDAPIMethod.GET_BIOMETRICS);
    }

    /**
     * Keeps the caller's array itself, not a copy, so later edits to that array show here.
     */
    public void setPairTags(String[] matchingPairTags) {
        this.matchingPairTags = matchingPairTags;
    }
}
