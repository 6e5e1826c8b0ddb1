/*
 * Names the kinds of push message, and fromString turns a raw string into one of them.
 */
package com.drateria.sdk.client.api.model.domain.push;

public enum DrateRiaPushType {
    auth,
    refresh_profiles,
    revalidate_device,
    refresh_secrets,
    auth_groups_changes,
    revoke_access,
    emergency_notification,
    IN_APP_NOTIFICATION,
    dormant_device,
    renew_auth_method,
    unknown;

    /**
     * Returns unknown for null or any unmatched name instead of throwing.
     */
    public static DrateRiaPushType fromString(String value) {
        DrateRiaPushType result = DrateRiaPushType.unknown;
        try {
            // valueOf is case-sensitive, so "auth" gives auth while "AUTH" gives unknown.
            result = DrateRiaPushType.valueOf(value);
        } catch (Exception e) {
            // unrecognised or null values fall back to unknown
        }
        return result;
    }
}
