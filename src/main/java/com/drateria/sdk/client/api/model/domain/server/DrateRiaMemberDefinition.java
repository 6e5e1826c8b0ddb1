/*
 * Member definition record whose one constructor fills it from the extended form, so an instance
 * never holds certificate data.
 */
package com.drateria.sdk.client.api.model.domain.server;

import java.util.ArrayList;
import java.util.Map;

/**
 * Same member fields as DrateRiaMemberDefinitionEx, but without the default certificate and its
 * password.
 */
public class DrateRiaMemberDefinition {

    public String id;
    public String externalId;
    public String name;
    public String description;
    public String logoImage;
    public Map<String, Object> loginDefinition;

    public String authenticationLevel;
    /**
     * Boxed Boolean, so it can be null when the source left it unset.
     */
    public Boolean canRegisterProfile;
    public String[] biometricMethods;
    public String[] availableBiometricMethods;

    /**
     * Each authenticator type holds one of the four AuthenticationMode values, or null.
     */
    public AuthenticationMode phoneAuthenticatorType;
    public AuthenticationMode desktopAuthenticatorType;

    public ArrayList<UserIdentityAssertionRule> userIdentityAssertionRules;

    /**
     * Assigns references rather than copying contents: the login map, both biometric arrays and
     * the rule list are shared with the source, so changing a collection in one object shows in
     * the other. A null argument throws NullPointerException on the first field read.
     */
    public DrateRiaMemberDefinition(DrateRiaMemberDefinitionEx memberDefinitionEx) {
        id = memberDefinitionEx.id;
        externalId = memberDefinitionEx.externalId;
        name = memberDefinitionEx.name;
        description = memberDefinitionEx.description;
        logoImage = memberDefinitionEx.logoImage;
        loginDefinition = memberDefinitionEx.loginDefinition;
        authenticationLevel = memberDefinitionEx.authenticationLevel;
        canRegisterProfile = memberDefinitionEx.canRegisterProfile;
        biometricMethods = memberDefinitionEx.biometricMethods;
        availableBiometricMethods = memberDefinitionEx.availableBiometricMethods;

        phoneAuthenticatorType = memberDefinitionEx.phoneAuthenticatorType;
        desktopAuthenticatorType = memberDefinitionEx.desktopAuthenticatorType;

        userIdentityAssertionRules = memberDefinitionEx.userIdentityAssertionRules;

    }
}
