/*
 * Describes a member definition: a name and external id, lists of supported and currently
 * available biometric methods, an authentication mode and an untyped login-definition map. It can
 * be built from explicit values or from a DrateRiaMemberDefinitionEx, and its getters pull the
 * options, registration modes and disclaimer out of that map by key. Equality, hashing and
 * toString all cover the same six fields.
 */
package com.drateria.sdk.orchestrator.internal.pairing.model;

import com.drateria.sdk.client.api.model.domain.server.AuthenticationMode;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaMemberDefinitionEx;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MemberDefinition {

    public final String name;

    public final String externalId;

    public final List<String> biometricMethods;           // supported modalities

    public final List<String> availableBiometricMethods;  // currently available biometric modalities

    public final AuthenticationMode authenticatorType;

    /**
     * Untyped map read by getOptions, getRegistrationModes and getDisclaimer; a null map makes
     * each of them throw NullPointerException.
     */
    public final Map<String, Object> loginDefinition;


    public MemberDefinition(String name, String externalId, List<String> biometricMethods, List<String> availableBiometricMethods, AuthenticationMode authenticatorType, Map<String, Object> loginDefinition) {
        this.name = name;
        this.externalId = externalId;
        this.biometricMethods = biometricMethods;
        this.availableBiometricMethods = availableBiometricMethods;
        this.authenticatorType = authenticatorType;
        this.loginDefinition = loginDefinition;
    }

    // TODO: improve with strong typing
    @SuppressWarnings("unchecked")
    public Map<String, Object> getOptions() {
        // The cast only checks that the value is a Map, so an absent key yields null and wrongly
        // typed entries fail later where they are read.
        return (Map<String, Object>) loginDefinition.get("options");
    }

    // TODO: improve with strong typing
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getRegistrationModes() {
        return (List<Map<String, Object>>) loginDefinition.get("registrationModes");
    }

    public String getDisclaimer() {
        // Unlike the other getters, a value of any non-String type yields null instead of a
        // ClassCastException.
        Object disclaimerObj = loginDefinition.get("disclaimer");
        if (disclaimerObj instanceof String) {
            return (String) disclaimerObj;
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MemberDefinition that = (MemberDefinition) o;
        // The authentication mode is compared by reference and the other fields by Objects.equals,
        // so the lists compare element by element.
        return Objects.equals(name, that.name) &&
                Objects.equals(externalId, that.externalId) &&
                Objects.equals(biometricMethods, that.biometricMethods) &&
                Objects.equals(availableBiometricMethods, that.availableBiometricMethods) &&
                authenticatorType == that.authenticatorType &&
                Objects.equals(loginDefinition, that.loginDefinition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, externalId, biometricMethods, availableBiometricMethods, authenticatorType, loginDefinition);
    }

    @Override
    public String toString() {
        return "MemberDefinition{" +
                "name='" + name + '\'' +
                ", externalId='" + externalId + '\'' +
                ", biometricMethods=" + biometricMethods +
                ", availableBiometricMethods=" + availableBiometricMethods +
                ", authenticatorType=" + authenticatorType +
                ", loginDefinition=" + loginDefinition +
                '}';
    }

    /**
     * Arrays.asList wraps the source arrays as fixed-size lists backed by them, so a null array
     * throws NullPointerException, and the login map is shared, not copied; phoneAuthenticatorType
     * becomes the authenticator type.
     */
    public MemberDefinition(DrateRiaMemberDefinitionEx memberDefinition) {
        this.name = memberDefinition.name;
        this.externalId = memberDefinition.externalId;
        this.biometricMethods = Arrays.asList(memberDefinition.biometricMethods);
        this.availableBiometricMethods = Arrays.asList(memberDefinition.availableBiometricMethods);
        this.authenticatorType = memberDefinition.phoneAuthenticatorType;
        this.loginDefinition = memberDefinition.loginDefinition;
    }

}
