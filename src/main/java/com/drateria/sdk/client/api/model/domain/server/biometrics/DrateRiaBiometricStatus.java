/*
 * Records one biometric method's status and retry count, and can turn an array of such records
 * into an array of their type names.
 */
package com.drateria.sdk.client.api.model.domain.server.biometrics;

import java.util.ArrayList;
import java.util.List;

public class DrateRiaBiometricStatus {
    public String type;
    public boolean status;
    public String enrollmentTrackerId;
    public int retries;

    /**
     * enrollmentTrackerId is not set here and stays null.
     */
    public DrateRiaBiometricStatus(String type, boolean status, int retries) {
        this.type = type;
        this.status = status;
        this.retries = retries;
    }

    /**
     * Keeps input order and duplicates; a null array gives an empty one, but a null element throws
     * NullPointerException. Example: types "face" and "voice" give {"face", "voice"}.
     */
    public static String[] biometricMethods(DrateRiaBiometricStatus[] statuses) {
        if (statuses == null) {
            return new String[0];
        }
        List<String> biometricMethods = new ArrayList<>(statuses.length);
        for (DrateRiaBiometricStatus status : statuses) {
            biometricMethods.add(status.type);
        }
        return biometricMethods.toArray(new String[biometricMethods.size()]);
    }
}
