package com.drateria.sdk.orchestrator.api.response;

import com.drateria.mobilesdk.client.data.Profile;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;

import java.util.Arrays;
import java.util.List;

/**
 * The profile as the SDK hands it to the app: the local Profile (alias, colour, thumbnail, hand
 * and liveness settings) plus the server profile's id, status and methods as lists.
 */
public class DrateRiaProfile extends Profile {

    public DrateRiaProfile(AuthenticatorProfile profile) {
        super(profile);
    }

    /**
     * A profile that shows a one-time passcode, valid from totpCreatedTs to totpEndingTs (ms).
     */
    public DrateRiaProfile(AuthenticatorProfile profile, String totpPin, long totpCreatedTs, long totpEndingTs) {
        super(profile, totpPin, totpCreatedTs, totpEndingTs);
    }

    public String getId() {
        return getProfile().id;
    }

    public String getProfileExternalId() {
        return getProfile().profileExternalId;
    }

    public String getStatus() {
        return getProfile().status;
    }

    public List<String> getBiometricMethods() {
        // Arrays.asList gives a fixed-size view: add and remove throw, and set writes through to
        // the profile's array. A null array throws NullPointerException.
        return Arrays.asList(getProfile().biometricMethods);
    }

    /**
     * Only the methods that have a key on this device (see Profile(AuthenticatorProfile)).
     */
    public List<String> getAvailableBiometricMethods() {
        // Same list rules as getBiometricMethods.
        return Arrays.asList(getProfile().availableBiometricMethods);
    }
}
