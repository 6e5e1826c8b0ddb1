/*
 * Device status values; ACTIVATED is the only constant declared.
 */
package com.drateria.sdk.client.api.model.domain.push;

public enum DrateRiaDeviceStatus {
    ACTIVATED,
}
