/*
 * Reports a profile update, exposing the profile through a getter.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.UpdateProfileRequest;

public class UpdateProfileResponse extends DrateRiaResponse<UpdateProfileRequest> {

    /**
     * Never assigned in this class, so getProfile returns null unless the field is set
     * reflectively.
     */
    private DrateRiaProfile profile;

    public DrateRiaProfile getProfile() {
        return profile;
    }
}
