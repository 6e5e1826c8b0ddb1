/*
 * Mutable result of the enrollment-status request, holding the tracker id, profile, registration
 * state, authentication methods and a user message; the generic parameter links it back to its
 * request type.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

import java.util.Map;

public class GetEnrollmentStatusResponse extends DrateRiaResponse<GetEnrollmentStatusRequest> {

    public String enrollmentTrackerId;
    public DrateRiaProfile profile;
    public Map<String, Object> registrationState;
    public Map<String, Object> authenticationMethods;
    public String userMessage;
}
