/*
 * Request carrying one ProfileInformation, sent as REGISTER_PROFILE by default or under any API
 * method passed to the second constructor.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.registration.ProfileInformation;
import com.drateria.sdk.client.api.response.RegisterProfileResponse;

public class RegisterProfileRequest extends DrateRiaRequest<RegisterProfileResponse> {

    private ProfileInformation profileInformation;

    public RegisterProfileRequest() {
        super(VeridiumIDAPIMethod.REGISTER_PROFILE);
    }

    /**
     * Only the method changes here; profileInformation still starts null and must be filled
     * through setProfileInformation.
     */
    public RegisterProfileRequest(VeridiumIDAPIMethod veridiumIDAPIMethod) {
        super(veridiumIDAPIMethod);
    }

    public ProfileInformation getProfileInformation() {
        return profileInformation;
    }

    public void setProfileInformation(ProfileInformation profileInformation) {
        this.profileInformation = profileInformation;
    }
}
