/*
 * Returns the profile registration outcome: tracker id, profile, authentication methods and
 * registration state, all public final fields set once by the constructor.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.RegisterProfileRequest;

import java.util.Map;

public class RegisterProfileResponse extends DrateRiaResponse<RegisterProfileRequest> {
    public final String enrollmentTrackerId;
    public final DrateRiaProfile profile;
    public final Map<String, Object> authenticationMethods;
    public final Map<String, Object> registrationState;

    /**
     * Assigns arguments directly, so null values and shared maps pass through unchanged to the
     * public fields.
     */
    public RegisterProfileResponse(String enrollmentTrackerId, DrateRiaProfile profile, Map<String, Object> authenticationMethods, Map<String, Object> registrationState) {
        this.enrollmentTrackerId = enrollmentTrackerId;
        this.profile = profile;
        this.authenticationMethods = authenticationMethods;
        this.registrationState = registrationState;
    }
}
