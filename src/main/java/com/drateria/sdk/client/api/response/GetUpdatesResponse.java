/*
 * Response to GetUpdatesRequest that bundles several kinds of data in one object: member
 * definitions and profiles, each with its own lastUpdate string; pushes; a device id; system
 * settings with their lastUpdate string; authentication methods with an etag; and a current time
 * and product version.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.DrateRiaMemberDefinition;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.GetUpdatesRequest;

import java.util.List;
import java.util.Map;

public class GetUpdatesResponse extends DrateRiaResponse<GetUpdatesRequest> {

    public String lastUpdateMemberDefinitions;
    public List<DrateRiaMemberDefinition> definitions;

    public String lastUpdateMemberProfiles;
    public List<DrateRiaProfile> profiles;

    public String[] pushes;

    public String deviceId;
    public String lastUpdateSettings;
    public Map<String, String> systemSettings;

    public Map<String, Object> authenticationMethods;
    public String authenticationMethodsEtag;

    /**
     * Primitive, so it reads 0 when never assigned.
     */
    public long currentTime;
    public String productVersion;
}
