/*
 * Session lifecycle states; fromStatus maps a status string to its constant.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

public enum SessionStatus {

    OPPORTUNITY,

    CREATED, AUTHENTICATING, AUTHENTICATED, FAILED, TIMEOUT, COMPLETED, CANCELED, TERMINATED;

    // Returns null for an unknown status name
    public static SessionStatus fromStatus(String status) {
        try {
            // Matches exact, case-sensitive constant names; a null status throws
            // NullPointerException, which is not caught.
            return SessionStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
