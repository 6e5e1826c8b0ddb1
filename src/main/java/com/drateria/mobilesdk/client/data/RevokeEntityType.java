/*
 * Entity kinds a revoke can target, with a parser that falls back to UNKNOWN.
 */
package com.drateria.mobilesdk.client.data;

import com.drateria.sdk.log.Timber;

public enum RevokeEntityType {
    ACCOUNT,
    DEVICE,
    UNKNOWN;

    /**
     * Any input valueOf rejects, including null, is logged and mapped to UNKNOWN instead of null.
     */
    public static RevokeEntityType fromString(String value) {
        RevokeEntityType result = UNKNOWN;

        try {
            result = valueOf(value);
        } catch (Exception e) {
            Timber.d("Failed to parse value=%s", value);
        }

        return result;
    }
}
