/*
 * Registered device record holding ids and a client certificate with its password.
 */
package com.drateria.sdk.client.api.model.domain.server.registration;

public class DrateRiaDevice {
    public String deviceId;
    public String externalId;
    public String clientCertificate;
    public String clientCertificatePassword;


}
