/*
 * Holds parsed TOTP settings: the JCA Mac algorithm name from parseAlgorithm, the code length and
 * validity as read from JSON, and one UI description.
 */
package com.drateria.sdk.orchestrator.internal.authentication.method;

public class TotpAuthenticatorConfig {

    public final Options options;
    public final UserInterfaceConfig userInterfaceConfig;

    public TotpAuthenticatorConfig(Options options, UserInterfaceConfig userInterfaceConfig) {
        this.options = options;
        this.userInterfaceConfig = userInterfaceConfig;
    }

    public static class Options {

        public final String algorithm;
        public final int length;
        public final int validity;

        public Options(String algorithm, int length, int validity) {
            this.algorithm = algorithm;
            this.length = length;
            this.validity = validity;
        }
    }

    /**
     * Adds the seed parameter to the inherited PIN UI fields; seed is null when no "totpSeed"
     * entry was listed.
     */
    public static class UserInterfaceConfig extends PinAuthenticatorConfig.UserInterfaceConfig {

        final public PayloadParameter seed;

        public UserInterfaceConfig(String title, String description, PayloadParameter pin, PayloadParameter pinValidation, PayloadParameter seed) {
            super(title, description, pin, pinValidation);
            this.seed = seed;
        }
    }
}
