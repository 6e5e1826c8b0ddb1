/*
 * Builds a TOTP setup from a loosely typed config map. The options submap supplies the HMAC
 * algorithm, validity, token length and PIN length, and the guiConfiguration submap supplies the
 * form texts. from is the only way to get an instance, and it returns null when either submap is
 * absent. Options are final once built; form fields stay public and mutable.
 */
package com.drateria.sdk.client.api.model.domain.server.registration;

import com.drateria.sdk.util.Strings;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class TOTPConfiguration {

    private static final String KEY_TOTP_OPTIONS = "options";
    private static final String KEY_TOTP_ALGORITHM = "totpAlgorithm";
    private static final String KEY_TOTP_TOKEN_LENGTH = "totpLength";
    private static final String KEY_TOTP_VALIDITY = "totpValidity";
    private static final String KEY_TOTP_PIN_LENGTH = "pinLength";

    private static final String KEY_TOTP_FORM_OPTIONS = "guiConfiguration";
    private static final String KEY_FORM_PAGE_DESCRIPTION = "pageDescription";
    private static final String KEY_FORM_STEP_ACTION_NAME = "enrollmentStepActionName";
    private static final String KEY_FORM_TITLE = "title";

    public final TOTPOptions options;
    public final TOTPForm form;

    private TOTPConfiguration(TOTPOptions options, TOTPForm form) {
        this.options = options;
        this.form = form;
    }

    /**
     * Parses options before looking at the form, so a bad algorithm or a missing number throws
     * even when the form submap is absent and the result would have been null.
     */
    public static TOTPConfiguration from(Map<String, Object> config) throws NoSuchAlgorithmException {
        Map<String, Object> optionsMap = (Map<String, Object>) config.get(KEY_TOTP_OPTIONS);
        if (optionsMap == null) {
            return null;
        }

        // Throws NoSuchAlgorithmException for an empty or unsupported name, and ClassCastException
        // if the value is not a String.
        String algorithm = parseAlgorithm((String) optionsMap.get(KEY_TOTP_ALGORITHM));
        // Numbers must be Double: an Integer throws ClassCastException and a missing key throws
        // NullPointerException on unboxing. intValue truncates, so 6.0 gives 6 and 6.9 would also
        // give 6.
        int tokenLength = ((Double) optionsMap.get(KEY_TOTP_TOKEN_LENGTH)).intValue();
        int time = ((Double) optionsMap.get(KEY_TOTP_VALIDITY)).intValue();
        int pinLength = ((Double) optionsMap.get(KEY_TOTP_PIN_LENGTH)).intValue();

        // Constructor order is algorithm, validity, token length, PIN length, which differs from
        // the order the values were read.
        TOTPOptions totpOptions = new TOTPOptions(algorithm, time, tokenLength, pinLength);

        // Form values are not checked; a missing key leaves the matching TOTPForm field null.
        Map<String, String> formMap = (Map<String, String>) config.get(KEY_TOTP_FORM_OPTIONS);
        if (formMap == null) {
            return null;
        }

        String pageDescription = formMap.get(KEY_FORM_PAGE_DESCRIPTION);
        String title = formMap.get(KEY_FORM_TITLE);
        String actionName = formMap.get(KEY_FORM_STEP_ACTION_NAME);

        TOTPForm totpForm = new TOTPForm(pageDescription, actionName, title);

        return new TOTPConfiguration(totpOptions, totpForm);
    }


    /**
     * Maps digest names to JCA Mac algorithm names, e.g. SHA-256 becomes HmacSHA256; matching is
     * exact, so "sha-256" throws.
     */
    private static String parseAlgorithm(String rawAlgorithm)
            throws NoSuchAlgorithmException {

        // Guards the switch below, which throws NullPointerException when given a null String.
        if (Strings.isEmpty(rawAlgorithm)) {
            throw new NoSuchAlgorithmException("TOTP algorithm is null or empty");
        }

        String algorithm = null;
        switch (rawAlgorithm) {
            case "SHA-256":
                algorithm = "HmacSHA256";
                break;
            case "SHA-512":
                algorithm = "HmacSHA512";
                break;
            case "SHA-1":
                algorithm = "HmacSHA1";
                break;
            default:
                throw new NoSuchAlgorithmException("TOTP algorithm " + rawAlgorithm + " is not supported!");
        }
        return algorithm;
    }

    /**
     * HMAC settings with final fields; only the outer class can create them, since the constructor
     * is private.
     */
    public static class TOTPOptions {
        //Hmac algorithm name, e.g. HmacSHA256
        public final String algorithm;
        /**
         * Validity read from totpValidity and truncated to int.
         */
        public final int validity;
        public final int tokenLength;
        public final int pinLength;

        private TOTPOptions(String algorithm, int validity, int tokenLength, int pinLength) {
            this.algorithm = algorithm;
            this.validity = validity;
            this.tokenLength = tokenLength;
            this.pinLength = pinLength;
        }
    }

    /**
     * Form texts shown during TOTP enrolment; unlike the options, it has a public constructor and
     * mutable fields.
     */
    public static class TOTPForm {

        public String pageDescription;
        public String enrollmentStepActionName;
        public String title;

        public TOTPForm(String pageDescription, String enrollmentStepActionName, String title) {

            this.pageDescription = pageDescription;
            this.enrollmentStepActionName = enrollmentStepActionName;
            this.title = title;

        }
    }
}
