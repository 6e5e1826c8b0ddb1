package com.drateria.sdk.internal.licensing.ws.model;

/**
 * Body of the device registration with the licence server: the CSR (Base64 of its PEM) for the
 * device's client certificate, and the hex SHA-256 of package name, parent licence id and
 * ANDROID_ID.
 */
public class DeviceEnrollmentRequest {

    public final String hashedHeader;
    public final String csr;
    public final String androidId;
    public final String appPackage;
    public final String parentLicenseId;

    public DeviceEnrollmentRequest(String hashedHeader, String csrBase64, String androidId, String appPackage,
                                   String parentLicenseId) {
        // hashedHeader is the hex SHA-256 of the package name, parent licence id and ANDROID_ID;
        // the raw values are sent alongside it.
        this.hashedHeader = hashedHeader;
        // The field is named csr, but its value is the Base64 of the PEM, not the PEM itself.
        this.csr = csrBase64;
        this.androidId = androidId;
        this.appPackage = appPackage;
        this.parentLicenseId = parentLicenseId;
    }
}
