/*
 * Immutable description of a profile being registered: member external id, registration mode and
 * login data, plus two deprecated lists that only the deprecated constructor fills. equals,
 * hashCode and toString all cover the same five fields.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import java.util.List;

public class ProfileInformation {
    public final String memberExternalId;
    public final String registrationMode;
    public final String loginData;
    @Deprecated
    public final List<String> biometrics;
    @Deprecated
    public final List<AuthenticatorKey> authenticatorsKeys;

    @Deprecated
    public ProfileInformation(String memberExternalId,
                              String registrationMode,
                              String loginData,
                              List<String> biometrics,
                              List<AuthenticatorKey> authenticatorsKeys) {
        this.memberExternalId = memberExternalId;
        this.registrationMode = registrationMode;
        this.loginData = loginData;
        // The caller's lists are kept by reference, so later changes to them alter what equals and
        // hashCode see.
        this.biometrics = biometrics;
        this.authenticatorsKeys = authenticatorsKeys;
    }

    public ProfileInformation(String memberExternalId,
                              String registrationMode,
                              String loginData) {
        this.memberExternalId = memberExternalId;
        this.registrationMode = registrationMode;
        this.loginData = loginData;
        // The current constructor leaves both deprecated lists null, and equals treats a null list
        // as equal only to another null list.
        this.biometrics = null;
        this.authenticatorsKeys = null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ProfileInformation that = (ProfileInformation) o;

        if (memberExternalId != null ? !memberExternalId.equals(that.memberExternalId) : that.memberExternalId != null)
            return false;
        if (registrationMode != null ? !registrationMode.equals(that.registrationMode) : that.registrationMode != null)
            return false;
        if (loginData != null ? !loginData.equals(that.loginData) : that.loginData != null)
            return false;
        // List equality goes element by element in order, so the same entries in a different order
        // make two profiles unequal.
        if (biometrics != null ? !biometrics.equals(that.biometrics) : that.biometrics != null) return false;
        return authenticatorsKeys != null ? authenticatorsKeys.equals(that.authenticatorsKeys) : that.authenticatorsKeys == null;

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination with 0 for null; for example, with only
        // memberExternalId set to a value hashing to h, the result is h times 31 to the fourth, h
        // * 923521.
        int result = memberExternalId != null ? memberExternalId.hashCode() : 0;
        result = 31 * result + (registrationMode != null ? registrationMode.hashCode() : 0);
        result = 31 * result + (loginData != null ? loginData.hashCode() : 0);
        result = 31 * result + (biometrics != null ? biometrics.hashCode() : 0);
        result = 31 * result + (authenticatorsKeys != null ? authenticatorsKeys.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProfileInformation{" +
                "memberExternalId='" + memberExternalId + '\'' +
                ", registrationMode='" + registrationMode + '\'' +
                ", loginData='" + loginData + '\'' +
                ", biometrics=" + biometrics +
                ", authenticatorsKeys=" + authenticatorsKeys +
                '}';
    }
}
