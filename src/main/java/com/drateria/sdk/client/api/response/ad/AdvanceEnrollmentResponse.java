/*
 * Reports an advanced enrollment step, giving read access to the profile and the registration
 * state map.
 */
package com.drateria.sdk.client.api.response.ad;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.ad.AdvanceEnrollmentRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

import java.util.Map;

public class AdvanceEnrollmentResponse extends DrateRiaResponse<AdvanceEnrollmentRequest> {

    /**
     * Neither private field has a constructor or setter here, so each getter returns null unless
     * the field is set reflectively.
     */
    private DrateRiaProfile profile;

    private Map<String, Object> registrationState;

    public DrateRiaProfile getProfile() {
        return profile;
    }

    public Map<String, Object> getRegistrationState() {
        return registrationState;
    }

}
