package com.drateria.sdk.client.api.model.domain.server;

import java.util.ArrayList;
import java.util.Map;

/**
 * Same fields like DrateRiaMemberDefinition but adds the default certificate and its password.
 * See DrateRiaMemberDefinition.
 */
public class DrateRiaMemberDefinitionEx {

    /**
     * The certificate and its password are the fields DrateRiaMemberDefinition leaves out.
     */
    public String defaultCertificate;
    public String defaultCertificatePass;

    public String id;
    public String externalId;
    public String name;
    public String description;
    public String logoImage;
    public Map<String, Object> loginDefinition;

    public String authenticationLevel;
    public Boolean canRegisterProfile;
    public String[] biometricMethods;
    public String[] availableBiometricMethods;

    public AuthenticationMode phoneAuthenticatorType;
    public AuthenticationMode desktopAuthenticatorType;

    public ArrayList<UserIdentityAssertionRule> userIdentityAssertionRules;

}
