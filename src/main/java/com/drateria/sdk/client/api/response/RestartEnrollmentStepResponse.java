/*
 * Reports a restarted enrollment step, exposing a profile through a getter.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.RestartEnrollmentStepRequest;

public class RestartEnrollmentStepResponse extends DrateRiaResponse<RestartEnrollmentStepRequest> {

    /**
     * Nothing here assigns this private field, so getProfile returns null unless it is set
     * reflectively.
     */
    private DrateRiaProfile profile;

    public DrateRiaProfile getProfile() {
        return profile;
    }
}
