/*
 * Holds parsed PIN settings: a PIN length, plus one UI description for registration and one for
 * authentication. The factory sets both UI descriptions to the same object when no separate
 * validation UI is given.
 */
package com.drateria.sdk.orchestrator.internal.authentication.method;

public class PinAuthenticatorConfig {

    public final Options options;
    public final UserInterfaceConfig registrationUserInterfaceConfig;
    public final UserInterfaceConfig authenticationUserInterfaceConfig;

    public PinAuthenticatorConfig(Options options, UserInterfaceConfig registrationUserInterfaceConfig, UserInterfaceConfig authenticationUserInterfaceConfig) {
        this.options = options;
        this.registrationUserInterfaceConfig = registrationUserInterfaceConfig;
        this.authenticationUserInterfaceConfig = authenticationUserInterfaceConfig;      }

    public static class Options {

        public final int pinLength;

        public Options(int pinLength) {
            this.pinLength = pinLength;
        }
    }

    /**
     * Field pin or pinValidation is null when the parsed parameter list had no matching entry; the
     * TOTP UI config extends this class.
     */
    public static class UserInterfaceConfig {

        final public String title;
        final public String description;
        final public PayloadParameter pin;
        final public PayloadParameter pinValidation;

        public UserInterfaceConfig(String title, String description, PayloadParameter pin, PayloadParameter pinValidation) {
            this.title = title;
            this.description = description;
            this.pin = pin;
            this.pinValidation = pinValidation;
        }
    }
}
