/*
 * Account record: internal id, external id and application id.
 */
package com.drateria.sdk.client.api.model.domain.server.registration;

public class DrateRiaAccount {
    public String id;
    public String externalId;
    public String applicationId;

}
