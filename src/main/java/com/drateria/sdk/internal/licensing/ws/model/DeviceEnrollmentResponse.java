package com.drateria.sdk.internal.licensing.ws.model;

import java.util.List;

/**
 * Answer to the device registration: the issued client certificate (Base64 of its PEM) and the
 * signed licences of the device.
 */
public class DeviceEnrollmentResponse {

    public String clientCertificate;
    /**
     * This stays null when the JSON has no such key.
     */
    public List<String> signedLicenses;
}
