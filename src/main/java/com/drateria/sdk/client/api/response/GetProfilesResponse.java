/*
 * Response to GetProfilesRequest carrying a list of DrateRiaProfile objects and a
 * lastUpdateMemberProfiles string that accompanies them.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.GetProfilesRequest;

import java.util.List;

public class GetProfilesResponse extends DrateRiaResponse<GetProfilesRequest> {

    public String lastUpdateMemberProfiles;

    public List<DrateRiaProfile> profiles;

}
