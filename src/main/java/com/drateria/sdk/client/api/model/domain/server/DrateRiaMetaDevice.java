/*
 * Minimal device reference: an id, a description and an external id.
 */
package com.drateria.sdk.client.api.model.domain.server;

public class DrateRiaMetaDevice {
    public String id;
    public String description;
    public String externalId;

}
