/*
 * Minimal entity reference holding only an internal id and an external id.
 */
package com.drateria.sdk.client.api.model.domain.server;

public class DrateRiaMetaEntity {
    public String id;
    public String externalId;

}
