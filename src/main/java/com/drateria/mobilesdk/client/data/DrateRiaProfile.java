/*
 * Mutable profile record with public fields and value semantics. The no-argument constructor
 * starts the three method arrays and the map empty. The copy constructor gives the copy its own
 * arrays and map, while their elements stay shared. equals and hashCode compare the arrays by
 * content, so two separately built profiles with the same data are equal and hash alike.
 */
package com.drateria.mobilesdk.client.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DrateRiaProfile {
    public String id;
    public String profileExternalId;

    public String[] biometricMethods;
    public String[] requiredBiometricMethods;
    public String[] availableBiometricMethods;

    public Map<String, Object> externalValues;
    public String memberExternalId;
    public String status;

    /**
     * Empty rather than null, so the copy constructor and the Arrays calls in equals and hashCode
     * work on a default instance; id, status and the other strings stay null.
     */
    public DrateRiaProfile() {
        availableBiometricMethods = new String[0];
        biometricMethods = new String[0];
        requiredBiometricMethods = new String[0];
        externalValues = new HashMap<>();
    }

    /**
     * Throws NullPointerException if the source, any of its arrays or its map is null; map values
     * are the same objects in both profiles.
     */
    public DrateRiaProfile(DrateRiaProfile profile) {
        id = profile.id;
        profileExternalId = profile.profileExternalId;
        biometricMethods = Arrays.copyOf(profile.biometricMethods,profile.biometricMethods.length);
        requiredBiometricMethods = Arrays.copyOf(profile.requiredBiometricMethods,profile.requiredBiometricMethods.length);
        availableBiometricMethods = Arrays.copyOf(profile.availableBiometricMethods,profile.availableBiometricMethods.length);
        externalValues = new HashMap<>(profile.externalValues);
        memberExternalId = profile.memberExternalId;
        status = profile.status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrateRiaProfile profile = (DrateRiaProfile) o;
        // Null-safe comparison of every field that hashCode includes.
        return Objects.equals(profile.id, id) && Objects.equals(profile.profileExternalId, profileExternalId) && Arrays.equals(profile.biometricMethods, biometricMethods) && Arrays.equals(profile.requiredBiometricMethods, requiredBiometricMethods) && Arrays.equals(profile.availableBiometricMethods, availableBiometricMethods) && Objects.equals(profile.externalValues, externalValues) && Objects.equals(profile.memberExternalId, memberExternalId) && Objects.equals(profile.status, status);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the arrays by content, matching the Arrays.equals checks in
        // equals; plain array references would give equal profiles different hashes.
        return Objects.hash(id, profileExternalId, Arrays.hashCode(biometricMethods), Arrays.hashCode(requiredBiometricMethods), Arrays.hashCode(availableBiometricMethods), externalValues, memberExternalId, status);
    }

}
