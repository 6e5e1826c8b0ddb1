/*
 * Asks for the status of one enrollment tracker: the superclass is given the enrollment-status API
 * method, and the generic parameter fixes the response type.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;

public class GetEnrollmentStatusRequest extends DrateRiaRequest<GetEnrollmentStatusResponse> {

    private final String enrollmentTrackerId;

    public GetEnrollmentStatusRequest(String enrollmentTrackerId) {
        super(VeridiumIDAPIMethod.GET_ENROLLMENT_STATUS);
        this.enrollmentTrackerId = enrollmentTrackerId;
    }
}
