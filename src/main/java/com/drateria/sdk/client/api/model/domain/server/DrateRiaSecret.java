/*
 * Secret record: a string-keyed map of secret values, the ids of the owning profile, member
 * definition, account and device, and a map of extra values.
 */
package com.drateria.sdk.client.api.model.domain.server;

import java.util.Map;

public class DrateRiaSecret {

    public String id;

    public Map<String, Object> secrets;
    public String ownerProfileId;
    public String ownerProfileExternalId;
    public String ownerMemberDefinitionId;
    public String ownerAccountExternalId;

    public String ownerDeviceId;
    public String ownerDeviceExternalId;
    public String ownerAccountId;
    public Map<String, Object> extraValues;

}
