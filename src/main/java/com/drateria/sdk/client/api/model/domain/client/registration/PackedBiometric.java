/*
 * Mutable holder with the same fields as the biometric template, plus a type string.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import com.drateria.sdk.model.domain.PackagingFormat;

public class PackedBiometric {

    public String version;
    public PackagingFormat format;
    public String biometricData;
    public String matchingPairTag;
    public String type;
}
