/*
 * Describes a biometric kind by type, name and version strings.
 */
package com.drateria.sdk.client.api.model.domain.server.biometrics;

public class DrateRiaBiometricInfo {
    public String type;
    public String name;
    public String version;

}
