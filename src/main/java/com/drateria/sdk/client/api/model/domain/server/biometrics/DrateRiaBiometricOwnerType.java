/*
 * Says what owns biometric data: NONE, a device or an account.
 */
package com.drateria.sdk.client.api.model.domain.server.biometrics;

public enum DrateRiaBiometricOwnerType {
    NONE, DEVICE, ACCOUNT
}
