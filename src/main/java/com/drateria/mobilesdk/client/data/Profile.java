/*
 * Client-side profile that wraps a DrateRiaProfile and adds display fields, liveness flags, hand
 * settings and TOTP data. It is built either by copying another Profile or from an
 * AuthenticatorProfile. The second way keeps only the available biometric methods that have an
 * entry in the authenticator key alias lookup. equals and hashCode cover every field except the
 * TOTP pin and timestamps.
 */
package com.drateria.mobilesdk.client.data;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Profile {
    private DrateRiaProfile profile;
    private String email;

    private String alias;
    private String profileColor;
    private String profileThumbnail;
    private boolean isTouchlessIDLivenessEnabled;
    private boolean isVFaceIDLivenessEnabled;
    /**
     * Both constructors turn a null source value into LEFT_HAND_ONLY, but the setter can still
     * store null.
     */
    private TouchlessIDHandSettings touchlessIDHandSettings;
    private boolean isUsingRightHand;
    private String totpPin;
    private long totpCreatedTs;
    private long totpEndingTs;

    /**
     * Copy constructor; the inner DrateRiaProfile is deep-copied, so its arrays and map are not
     * shared with the source.
     */
    public Profile(Profile profile){
        // Throws NullPointerException if the source's inner profile is null.
        this.profile = new DrateRiaProfile(profile.getProfile());
        this.email = profile.getEmail();
        this.alias = profile.getAlias();
        this.profileColor = profile.getProfileColor();
        this.profileThumbnail=profile.getProfileThumbnail();
        this.isTouchlessIDLivenessEnabled = profile.isTouchlessIDLivenessEnabled();
        this.isVFaceIDLivenessEnabled = profile.isVFaceIDLivenessEnabled();
        if(profile.getTouchlessIDHandSettings() != null){
            // A round trip through the constant's name, giving the same constant as the source.
            this.touchlessIDHandSettings = TouchlessIDHandSettings.valueOf(profile.getTouchlessIDHandSettings().toString());
        } else{
            // A source with a null hand setting therefore produces a copy that differs from it
            // under equals.
            this.touchlessIDHandSettings=TouchlessIDHandSettings.LEFT_HAND_ONLY;
        }
        this.isUsingRightHand = profile.isUsingRightHand;

        this.totpPin = profile.getTotpPin();
        this.totpCreatedTs = profile.getTotpCreatedTs();
        this.totpEndingTs = profile.getTotpEndingTs();

    }

    /**
     * Equality ignores all TOTP fields; email counts, as it does in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Profile profile1 = (Profile) o;
        return isTouchlessIDLivenessEnabled == profile1.isTouchlessIDLivenessEnabled &&
                isVFaceIDLivenessEnabled == profile1.isVFaceIDLivenessEnabled &&
                isUsingRightHand == profile1.isUsingRightHand &&
                Objects.equals(
                        touchlessIDHandSettings,
                        profile1.touchlessIDHandSettings
                ) && Objects.equals(
                        profile,
                        profile1.profile
        ) && Objects.equals(
                        email,
                        profile1.email
        ) && Objects.equals(
                        alias,
                        profile1.alias
        ) && Objects.equals(
                        profileColor,
                        profile1.profileColor
        ) && Objects.equals(
                        profileThumbnail,
                        profile1.profileThumbnail
        );
    }
    /**
     * Builds a new inner DrateRiaProfile, but biometricMethods, requiredBiometricMethods and
     * externalValues are assigned by reference, so later changes through either object show in the
     * other. Only availableBiometricMethods is a new array. TOTP fields keep their defaults: a
     * null pin and zero timestamps.
     */
    public Profile(AuthenticatorProfile prof){
        this.profile = new DrateRiaProfile();
        this.profile.id=prof.getDrateRiaProfile().id;
        this.profile.profileExternalId=prof.getDrateRiaProfile().profileExternalId;
        this.profile.biometricMethods=prof.getDrateRiaProfile().biometricMethods;
        this.profile.requiredBiometricMethods=prof.getDrateRiaProfile().requiredBiometricMethods;

        List<String> availableBiometricMethods = new ArrayList<>();
        // Keeps source order and drops methods with no key alias entry: available {"a","b","c"}
        // with keys for "a" and "c" gives {"a","c"}.
        for(String biometricMethod: prof.getDrateRiaProfile().availableBiometricMethods) {
            if (prof.getAuthenticatorKeyAlias().containsKey(biometricMethod)){
                availableBiometricMethods.add(biometricMethod);
            }
        }
        // Yields an empty array, not null, when no method has a key alias.
        this.profile.availableBiometricMethods=availableBiometricMethods.toArray(new String[0]);
        this.profile.externalValues=prof.getDrateRiaProfile().externalValues;
        this.profile.memberExternalId=prof.getDrateRiaProfile().memberExternalId;
        this.profile.status=prof.getDrateRiaProfile().status;

        this.email = prof.getEmail();
        this.alias = prof.getAlias();
        this.profileColor = prof.getProfileColor();
        this.profileThumbnail=prof.getProfileThumbnail();
        this.isTouchlessIDLivenessEnabled = prof.isTouchlessIDLivenessEnabled();
        this.isVFaceIDLivenessEnabled = prof.isVFaceIDLivenessEnabled();
        if(prof.getTouchlessIDHandSettings() != null){
            // The source's string form must match one of the constant names here, or valueOf
            // throws IllegalArgumentException.
            this.touchlessIDHandSettings = TouchlessIDHandSettings.valueOf(prof.getTouchlessIDHandSettings().toString());
        } else{
            this.touchlessIDHandSettings=TouchlessIDHandSettings.LEFT_HAND_ONLY;
        }
        this.isUsingRightHand = prof.isUsingRightHand();
    }

    public Profile(AuthenticatorProfile prof, String totpPin, long totpCreatedTs, long totpEndingTs){
        // Delegates so that all non-TOTP fields, including the filtered methods, are set exactly
        // as in the single-argument constructor.
        this(prof);
        this.totpPin = totpPin;
        this.totpCreatedTs = totpCreatedTs;
        this.totpEndingTs = totpEndingTs;
    }

    public String getAlias() {
        return alias;
    }

    public String getEmail() {
        return email;
    }

    public DrateRiaProfile getProfile() {
        return profile;
    }

    public String getProfileColor() {
        return profileColor;
    }

    public String getProfileThumbnail() {
        return profileThumbnail;
    }

    public long getTotpCreatedTs() {
        return totpCreatedTs;
    }

    public long getTotpEndingTs() {
        return totpEndingTs;
    }

    public String getTotpPin() {
        return totpPin;
    }

    public TouchlessIDHandSettings getTouchlessIDHandSettings() {
        return touchlessIDHandSettings;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so changing only the TOTP pin or timestamps
        // leaves the hash unchanged.
        return Objects.hash(
                profile,
                email,
                alias,
                profileColor,
                profileThumbnail,
                isTouchlessIDLivenessEnabled,
                isVFaceIDLivenessEnabled,
                touchlessIDHandSettings,
                isUsingRightHand
        );
    }

    public boolean isTouchlessIDLivenessEnabled() {
        return isTouchlessIDLivenessEnabled;
    }

    public boolean isUsingRightHand() {
        return isUsingRightHand;
    }

    public boolean isVFaceIDLivenessEnabled() {
        return isVFaceIDLivenessEnabled;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stores the given object itself without copying, so later changes to it show through this
     * profile.
     */
    public void setProfile(DrateRiaProfile profile) {
        this.profile = profile;
    }

    public void setProfileColor(String profileColor) {
        this.profileColor = profileColor;
    }

    public void setProfileThumbnail(String profileThumbnail) {
        this.profileThumbnail = profileThumbnail;
    }

    public void setTotpCreatedTs(long totpCreatedTs) {
        this.totpCreatedTs = totpCreatedTs;
    }

    public void setTotpEndingTs(long totpEndingTs) {
        this.totpEndingTs = totpEndingTs;
    }

    public void setTotpPin(String totpPin) {
        this.totpPin = totpPin;
    }

    public void setTouchlessIDHandSettings(TouchlessIDHandSettings touchlessIDHandSettings) {
        this.touchlessIDHandSettings = touchlessIDHandSettings;
    }

    public void setTouchlessIDLivenessEnabled(boolean touchlessIDLivenessEnabled) {
        isTouchlessIDLivenessEnabled = touchlessIDLivenessEnabled;
    }

    public void setUsingRightHand(boolean usingRightHand) {
        isUsingRightHand = usingRightHand;
    }

    public void setVFaceIDLivenessEnabled(boolean VFaceIDLivenessEnabled) {
        isVFaceIDLivenessEnabled = VFaceIDLivenessEnabled;
    }

    /**
     * Constructors resolve hand settings by name through valueOf, so renaming a constant breaks
     * profiles whose source value uses the old name.
     */
    public enum TouchlessIDHandSettings{
        LEFT_HAND_ONLY,
        RIGHT_HAND_ONLY,
        BOTH_HANDS
    };

}
