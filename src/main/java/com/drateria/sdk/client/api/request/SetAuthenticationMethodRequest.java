/*
 * Sends one named authentication method with its data map for a profile, using one of two endpoint
 * constants. Which constructor runs decides the endpoint, and the public final fields are
 * serialized by the base class.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.SetAuthenticationMethodResponse;

import java.util.Map;

public class SetAuthenticationMethodRequest extends DrateRiaRequest<SetAuthenticationMethodResponse> {

    public final String profileId;
    public final String enrollmentTrackerId;
    public final String name;
    public final Map<String, Object> data;

    /**
     * @deprecated replaced by {@link SetAuthenticationMethodRequest#SetAuthenticationMethodRequest(String, String, String, Map)}
     */
    @Deprecated
    public SetAuthenticationMethodRequest(String profileId, String name, Map<String, Object> data) {
        // Targets the V1 endpoint and leaves enrollmentTrackerId null. Under default Gson settings
        // a null field is left out of the body, so the codec passed to getPayload decides whether
        // it appears.
        super(VeridiumIDAPIMethod.SET_AUTHENTICATION_METHOD_V1);
        this.profileId = profileId;
        this.enrollmentTrackerId = null;
        this.name = name;
        this.data = data;
    }

    public SetAuthenticationMethodRequest(String profileId, String enrollmentTrackerId, String name, Map<String, Object> data) {
        super(VeridiumIDAPIMethod.SET_AUTHENTICATION_METHOD);
        this.profileId = profileId;
        this.enrollmentTrackerId = enrollmentTrackerId;
        this.name = name;
        this.data = data;
    }
}
