/*
 * Carries a profile id and an enrollment-tracker id, which the base class's getPayload turns into
 * the JSON body.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RestartEnrollmentStepResponse;

public class RestartEnrollmentStepRequest extends DrateRiaRequest<RestartEnrollmentStepResponse> {
    private final String profileId, enrollmentTrackerId;

    /**
     * Lets the caller supply any endpoint constant. The body fields stay the same, and only the
     * path, content type, timeout and HTTP method change.
     */
    public RestartEnrollmentStepRequest(VeridiumIDAPIMethod method, String profileId, String enrollmentTrackerId) {
        super(method);
        this.profileId = profileId;
        this.enrollmentTrackerId = enrollmentTrackerId;
    }

    public RestartEnrollmentStepRequest(String profileId, String enrollmentTrackerId) {
        super(VeridiumIDAPIMethod.RESTART_ENROLLMENT_STEP);
        this.profileId = profileId;
        this.enrollmentTrackerId = enrollmentTrackerId;
    }
}
