/*
 * Fixed-content request for the ADVANCE_ENROLLMENT endpoint. The constructor sets all four values
 * once, and together with the base class's non-transient fields they become the JSON body.
 */
package com.drateria.sdk.client.api.request.ad;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.ad.AdvanceEnrollmentResponse;

import java.util.Map;

public class AdvanceEnrollmentRequest extends DrateRiaRequest<AdvanceEnrollmentResponse> {

    private final String enrollmentTrackerId;
    private final String profileId;
    private final String loginData;
    /**
     * The map is stored by reference, so changes the caller makes to it before getPayload runs
     * still reach the body.
     */
    private final Map<String, Object> extraValues;

    public AdvanceEnrollmentRequest(String enrollmentTrackerId, String profileId, String loginData, Map<String, Object> extraValues) {
        super(VeridiumIDAPIMethod.ADVANCE_ENROLLMENT);
        this.enrollmentTrackerId = enrollmentTrackerId;
        this.profileId = profileId;
        this.loginData = loginData;
        this.extraValues = extraValues;
    }
}
