/*
 * One biometric record: owner type and id, biometric type, version, vector string, packaging
 * format and a matching-pair tag.
 */
package com.drateria.sdk.client.api.model.domain.server.biometrics;

import com.drateria.sdk.model.domain.PackagingFormat;

public class DrateRiaBiometricData {
    public String id;

    public DrateRiaBiometricOwnerType ownerType;
    public String ownerId;

    public String biometricType;
    public String biometricVersion;
    public String biometricVector;
    public PackagingFormat biometricFormat;
    public String matchingPairTag;

}
