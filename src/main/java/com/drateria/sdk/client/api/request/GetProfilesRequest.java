/*
 * Request for the GET_PROFILES method carrying lastUpdateMemberProfiles as a string.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetProfilesResponse;

public class GetProfilesRequest extends DrateRiaRequest<GetProfilesResponse> {

    /**
     * Kept as a String, unlike the long in GetLicenseRequest, so an unset value is null rather
     * than 0.
     */
    private String lastUpdateMemberProfiles;

    public GetProfilesRequest() {
        super(VeridiumIDAPIMethod.GET_PROFILES);
    }

    public String getLastUpdateMemberProfiles() {
        return lastUpdateMemberProfiles;
    }

    public void setLastUpdateMemberProfiles(String lastUpdateMemberProfiles) {
        this.lastUpdateMemberProfiles = lastUpdateMemberProfiles;
    }
}
