/*
 * Wraps a server profile together with local display details, per-profile biometric options and a
 * map of key aliases. getId, getExternalId, getMemberExternalId and toString read through the
 * wrapped profile, so they need it to be non-null. getAlias and getEmail fall back to profile data
 * when their own field is empty. equals and hashCode use the same subset of fields, so email, hand
 * setting and enrolment tracker id do not affect equality or set and map lookups.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

import android.text.TextUtils;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;

import java.util.Map;
import java.util.Objects;

public class AuthenticatorProfile {

    private String alias;

    //profile = id + externalId + memberExternalId
    private DrateRiaProfile profile;

    private Map<String, String> authenticatorKeyAlias;

    private String email;
    private String profileThumbnail;
    private String profileColor;
    private boolean isTouchlessIDLivenessEnabled;
    private boolean isVFaceIDLivenessEnabled;
    private boolean isUsingRightHand;
    private TouchlessIDHandSettings touchlessIDHandSettings;
    private String enrolmentTrackerId;

    /**
     * Takes the alias from the profile's display name and blanks email, thumbnail and color. The
     * defaults are touchless liveness off, face liveness on, left hand only. enrolmentTrackerId
     * stays null.
     */
    @Deprecated
    public AuthenticatorProfile(DrateRiaProfile profile,
                                Map<String, String> authenticatorKeyAlias) {
        this.profile = profile;
        this.authenticatorKeyAlias = authenticatorKeyAlias;
        // Dereferences profile, so a null profile throws here.
        this.alias = profile.displayName;
        this.email = "";
        this.profileThumbnail = "";
        this.profileColor = "";
        this.isTouchlessIDLivenessEnabled = false;
        this.isVFaceIDLivenessEnabled = true;
        this.isUsingRightHand = false;
        this.touchlessIDHandSettings = TouchlessIDHandSettings.LEFT_HAND_ONLY;
    }

    public AuthenticatorProfile(DrateRiaProfile profile,
                                Map<String, String> authenticatorKeyAlias,
                                String alias,
                                String email,
                                String profileColor,
                                String profileThumbnail,
                                boolean isTouchlessIDLivenessEnabled,
                                boolean isVFaceIDLivenessEnabled,
                                boolean isUsingRightHand,
                                TouchlessIDHandSettings touchlessIDHandSettings,
                                String enrolmentTrackerId) {
        this.profile = profile;
        this.authenticatorKeyAlias = authenticatorKeyAlias;
        this.alias = alias;
        this.email = email;
        this.profileColor = profileColor;
        this.profileThumbnail = profileThumbnail;
        this.isTouchlessIDLivenessEnabled = isTouchlessIDLivenessEnabled;
        this.isVFaceIDLivenessEnabled = isVFaceIDLivenessEnabled;
        this.isUsingRightHand = isUsingRightHand;
        this.touchlessIDHandSettings = touchlessIDHandSettings;
        this.enrolmentTrackerId = enrolmentTrackerId;
    }

    /**
     * Uses the same defaults as the deprecated constructor but leaves authenticatorKeyAlias null
     * until setAuthenticatorKeyAlias is called.
     */
    public AuthenticatorProfile(DrateRiaProfile profile,
                                String enrolmentTrackerId) {
        this.profile = profile;
        this.alias = profile.displayName;
        this.email = "";
        this.profileThumbnail = "";
        this.profileColor = "";
        this.isTouchlessIDLivenessEnabled = false;
        this.isVFaceIDLivenessEnabled = true;
        this.isUsingRightHand = false;
        this.touchlessIDHandSettings = TouchlessIDHandSettings.LEFT_HAND_ONLY;
        this.enrolmentTrackerId = enrolmentTrackerId;
    }

    public String getId() {
        return profile.id;
    }

    public String getExternalId() {
        return profile.profileExternalId;
    }

    public String getMemberExternalId() {
        return profile.memberExternalId;
    }

    public DrateRiaProfile getDrateRiaProfile() {
        return profile;
    }

    public void setDrateRiaProfile(DrateRiaProfile profile) {
        this.profile = profile;
    }

    public Map<String, String> getAuthenticatorKeyAlias() {
        return authenticatorKeyAlias;
    }

    public void setAuthenticatorKeyAlias(Map<String, String> authenticatorKeyAlias) {
        this.authenticatorKeyAlias = authenticatorKeyAlias;
    }

    /**
     * When alias is empty and a profile exists, it returns the non-empty "upn" entry from
     * externalValues if there is one, otherwise the lowercased profileExternalId. Example: an
     * empty alias with upn "a@b" gives "a@b"; with no upn and external id "ABC" it gives "abc".
     * With a null profile the stored alias is returned even if empty. The cast throws
     * ClassCastException if the upn value is not a String.
     */
    public String getAlias() {
        if (TextUtils.isEmpty(alias) && profile != null) {
            // Both branches end in the lowercased external id when no usable upn exists.
            if (!profile.externalValues.isEmpty()) {
                String upn = (String) profile.externalValues.get("upn");
                if (!TextUtils.isEmpty(upn))
                    return upn;
                return profile.profileExternalId.toLowerCase();
            } else {
                return profile.profileExternalId.toLowerCase();
            }
        }
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Uses the same fallback as getAlias. The short constructors set email to "", so the result
     * comes from the profile until setEmail stores a non-empty value.
     */
    public String getEmail() {
        if (TextUtils.isEmpty(email) && profile != null) {
            if (!profile.externalValues.isEmpty()) {
                String upn = (String) profile.externalValues.get("upn");
                if (!TextUtils.isEmpty(upn))
                    return upn;
                return profile.profileExternalId.toLowerCase();
            } else {
                return profile.profileExternalId.toLowerCase();
            }
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileColor() {
        return this.profileColor;
    }

    public void setProfileColor(String profileColor) {
        this.profileColor = profileColor;
    }

    public String getProfileThumbnail() {
        return this.profileThumbnail;
    }

    public void setProfileThumbnail(String profileThumbnail) {
        this.profileThumbnail = profileThumbnail;
    }

    public boolean isTouchlessIDLivenessEnabled() {
        return isTouchlessIDLivenessEnabled;
    }

    public void setTouchlessIDLivenessEnabled(boolean touchlessIDLivenessEnabled) {
        isTouchlessIDLivenessEnabled = touchlessIDLivenessEnabled;
    }

    public boolean isVFaceIDLivenessEnabled() {
        return isVFaceIDLivenessEnabled;
    }

    public void setVFaceIDLivenessEnabled(boolean VFaceIDLivenessEnabled) {
        isVFaceIDLivenessEnabled = VFaceIDLivenessEnabled;
    }

    public boolean isUsingRightHand() {
        return isUsingRightHand;
    }

    public void setUsingRightHand(boolean usingRightHand) {
        isUsingRightHand = usingRightHand;
    }

    public TouchlessIDHandSettings getTouchlessIDHandSettings() {
        return touchlessIDHandSettings;
    }

    public void setTouchlessIDHandSettings(TouchlessIDHandSettings touchlessIDHandSettings) {
        this.touchlessIDHandSettings = touchlessIDHandSettings;
    }

    public String getEnrolmentTrackerId() {
        return enrolmentTrackerId;
    }

    public void setEnrolmentTrackerId(String enrolmentTrackerId) {
        this.enrolmentTrackerId = enrolmentTrackerId;
    }

    /**
     * Compares the three flags first, then the object fields with null-safe Objects.equals. These
     * are the same fields hashCode uses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthenticatorProfile that = (AuthenticatorProfile) o;
        return !((isTouchlessIDLivenessEnabled != that.isTouchlessIDLivenessEnabled)
                || (isVFaceIDLivenessEnabled != that.isVFaceIDLivenessEnabled)
                || (isUsingRightHand != that.isUsingRightHand)
                || !Objects.equals(profile, that.profile)
                || !Objects.equals(authenticatorKeyAlias, that.authenticatorKeyAlias)
                || !Objects.equals(alias, that.alias)
                || !Objects.equals(profileColor, that.profileColor)
                || !Objects.equals(profileThumbnail, that.profileThumbnail));
    }

    /**
     * The hash covers the profile, key aliases, alias, color, thumbnail and the three flags.
     */
    @Override
    public int hashCode() {
        return Objects.hash(profile,
                authenticatorKeyAlias,
                alias,
                profileColor,
                profileThumbnail,
                isTouchlessIDLivenessEnabled,
                isVFaceIDLivenessEnabled,
                isUsingRightHand);
    }

    /**
     * Calls the id getters, so a null profile throws here. The parts are joined without
     * separators.
     */
    @Override
    public String toString() {
        return "AuthenticatorProfile{" +
                "id=" + getId() +
                "externalId=" + getExternalId() +
                "memberExternalId" + getMemberExternalId() + '}';
    }
}
