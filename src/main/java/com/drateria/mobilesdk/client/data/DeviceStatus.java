/*
 * Device status values, with a parser that returns null for anything it cannot match.
 */
package com.drateria.mobilesdk.client.data;

public enum DeviceStatus {
    ACTIVATED,
    ACTIVATION_FAILED,
    ACTIVATION_CANCELED,
    ENROLLMENT_BIOMETRY,
    INACTIVE,
    REACTIVATE_DEVICE,
    BLOCKED_BY_ADMIN,
    DEACTIVATED_BY_ALERT,
    REPLACED,
    REVOKED,
    WIPED,
    UNREGISTERED,
    UNKNOWN;

    /**
     * Null or unmatched input makes valueOf throw, and the catch swallows it, so the result is
     * null rather than UNKNOWN; matching is exact and case-sensitive.
     */
    public static DeviceStatus fromString(String value) {
        try {
            return valueOf(value);
        } catch(Exception e) {
            // an unknown value gives null below
        }
        return null;
    }
}
