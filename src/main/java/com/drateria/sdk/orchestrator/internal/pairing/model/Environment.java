/*
 * Groups everything known about one paired server environment into public final fields set once by
 * the constructor: identifiers and URLs, product version and server name, the member definition, a
 * default certificate with its password, certificate pins, a raw string settings map,
 * authentication methods and a device compliance policy.
 */
package com.drateria.sdk.orchestrator.internal.pairing.model;

import java.util.Map;

public class Environment {

    public final String id;

    public final String dmzUrl;

    public final String productVersion;

    public final Map<String, Object> authenticationMethods;

    public final String websecUrl;

    public final String serverName;

    public final MemberDefinition memberDefinition;

    public final String[] serverCertificatePins;

    public final SystemSettings.DeviceCompliancePolicy deviceCompliancePolicy;

    // Default certificate values
    public final String defaultCertificate;
    public final String defaultCertificatePassword;


    public final Map<String, String> systemSettings;

    /**
     * Assigns each argument as given, with no null checks or copies, so the pin array and both
     * maps stay shared with the caller and later changes to them show through.
     */
    public Environment(String id, String websecUrl, String dmzUrl, String productVersion, String serverName,
                       MemberDefinition memberDefinition, String defaultCertificate, String defaultCertificatePassword,
                       String[] serverCertificatePins, Map<String, String> systemSettings, Map<String, Object> authenticationMethods, SystemSettings.DeviceCompliancePolicy deviceCompliancePolicy) {
        this.id = id;
        this.websecUrl = websecUrl;
        this.dmzUrl = dmzUrl;
        this.productVersion = productVersion;
        this.serverName = serverName;
        this.memberDefinition = memberDefinition;
        this.defaultCertificate = defaultCertificate;
        this.defaultCertificatePassword = defaultCertificatePassword;
        this.serverCertificatePins = serverCertificatePins;
        this.systemSettings = systemSettings;
        this.authenticationMethods = authenticationMethods;
        this.deviceCompliancePolicy = deviceCompliancePolicy;
    }
}
