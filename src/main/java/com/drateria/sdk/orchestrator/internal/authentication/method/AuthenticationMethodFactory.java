/*
 * Turns JSON authenticator descriptions into PIN and TOTP configuration objects, and provides an
 * ordering for method names. Each public parse method reads the "options" object first, then the
 * "guiConfiguration" object, and builds the nested Options and UserInterfaceConfig values from
 * them. Every key read with getString, getInt, getJSONObject or getJSONArray is required, so a
 * missing key surfaces as a JSONException from org.json. The TOTP path also sends the algorithm
 * string through parseAlgorithm, which can throw NoSuchAlgorithmException before any UI data is
 * read. The class keeps no state between calls.
 */
package com.drateria.sdk.orchestrator.internal.authentication.method;

import com.drateria.sdk.util.Strings;

import java.security.NoSuchAlgorithmException;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationMethodFactory {

    /**
     * An explicit rule puts "PIN" ahead of "TOTP", and every other pair is ordered with
     * String.compareTo, so ["TOTP", "FACE", "PIN"] sorts to FACE, PIN, TOTP. A null name throws
     * NullPointerException, because the equals checks fall through to m1.compareTo(m2).
     */
    public static Comparator<String> AUTHENTICATION_METHOD_NAME_COMPARATOR = (m1, m2) -> {
        if("PIN".equals(m1) && "TOTP".equals(m2)){
            return -1;
        }
        if("PIN".equals(m2) && "TOTP".equals(m1)){
            return 1;
        }
        return m1.compareTo(m2);
    };


    // Authentication options UI keys
    private static final String KEY_PAGE_DESCRIPTION = "pageDescription";
    private static final String KEY_TITLE            = "title";
    private static final String KEY_PARAMETERS       = "parameters";
    private static final String KEY_PARAMETER_NAME   = "name";
    private static final String KEY_PARAMETER_TITLE  = "title";

    // Authentication options keys
    private static final String KEY_OPTIONS            = "options";
    private static final String KEY_PIN_LENGTH         = "pinLength";
    private static final String KEY_TOTP_ALGORITHM     = "totpAlgorithm";
    private static final String KEY_TOTP_TOKEN_LENGTH  = "totpLength";
    private static final String KEY_TOTP_VALIDITY      = "totpValidity";

    private static final String KEY_REGISTRATION_UI_CONFIGURATION = "guiConfiguration";
    private static final String KEY_AUTHENTICATION_UI_CONFIGURATION = "guiConfigurationValidation";

    public static PinAuthenticatorConfig parsePinAuthenticatorConfig(JSONObject jsonParameters) throws JSONException {
        // Options are parsed before the UI, so a missing "options" key fails before any UI key is
        // checked.
        PinAuthenticatorConfig.Options options = parsePinAuthenticatorOptions(jsonParameters.getJSONObject(KEY_OPTIONS));
        PinAuthenticatorConfig.UserInterfaceConfig registrationUI = parsePinAuthenticatorUserInterfaceConfig(jsonParameters.getJSONObject(KEY_REGISTRATION_UI_CONFIGURATION));

        PinAuthenticatorConfig.UserInterfaceConfig authenticationUI;
        // "guiConfigurationValidation" is optional. When it is absent, the registration UI object
        // is reused, so both UI fields of the result point at the same instance.
        if(jsonParameters.has(KEY_AUTHENTICATION_UI_CONFIGURATION)){
            authenticationUI = parsePinAuthenticatorUserInterfaceConfig(jsonParameters.getJSONObject(KEY_AUTHENTICATION_UI_CONFIGURATION));
        }
        else{
            authenticationUI = registrationUI;
        }

        return new PinAuthenticatorConfig(options, registrationUI, authenticationUI);
    }

    private static PinAuthenticatorConfig.Options parsePinAuthenticatorOptions(JSONObject jsonParameters) throws JSONException {
        // getInt throws JSONException when "pinLength" is missing; the value is passed on without
        // a range check, so zero or negative lengths reach Options unchanged.
        int pinLength = jsonParameters.getInt(KEY_PIN_LENGTH);

        PinAuthenticatorConfig.Options config = new PinAuthenticatorConfig.Options(pinLength);
        return config;
    }

    private static PinAuthenticatorConfig.UserInterfaceConfig parsePinAuthenticatorUserInterfaceConfig(JSONObject jsonParameters) throws JSONException {
        String pageTitle = jsonParameters.getString(KEY_TITLE);
        String pageDescription = jsonParameters.getString(KEY_PAGE_DESCRIPTION);
        PayloadParameter parameterPin           = null;
        PayloadParameter parameterPinValidation = null;


        // Only entries named "pin" and "pinValidation" are kept. Any other name is skipped without
        // its title being read, a later duplicate replaces an earlier one, and a name that never
        // appears leaves that field null. Every entry must still carry a "name" key.
        JSONArray parameters = jsonParameters.getJSONArray(KEY_PARAMETERS);
        for (int i=0;i<parameters.length();i++){
            JSONObject jsonParameter = parameters.getJSONObject(i);

            String name = jsonParameter.getString(KEY_PARAMETER_NAME);
            switch(name){
                case "pin":
                    // The stored name is re-read from the same key that was just matched, so
                    // parameterPin.name is always "pin".
                    parameterPin = new PayloadParameter(
                                        jsonParameter.getString(KEY_PARAMETER_TITLE),
                                        jsonParameter.getString(KEY_PARAMETER_NAME)
                                    );
                    break;

                case "pinValidation":
                    parameterPinValidation = new PayloadParameter(
                                                jsonParameter.getString(KEY_PARAMETER_TITLE),
                                                jsonParameter.getString(KEY_PARAMETER_NAME)
                                            );
                    break;
            }
        }

        PinAuthenticatorConfig.UserInterfaceConfig config = new PinAuthenticatorConfig.UserInterfaceConfig(
                pageTitle,
                pageDescription,
                parameterPin,
                parameterPinValidation);

        return config;
    }

    /**
     * Only "guiConfiguration" is read; unlike the PIN path, "guiConfigurationValidation" is never
     * consulted, so the TOTP result carries a single UI config.
     */
    public static TotpAuthenticatorConfig parseTotpAuthenticatorConfig(JSONObject jsonParameters) throws NoSuchAlgorithmException, JSONException {
        TotpAuthenticatorConfig.Options options = parseTotpAuthenticatorOptions(jsonParameters.getJSONObject(KEY_OPTIONS));

        TotpAuthenticatorConfig.UserInterfaceConfig userInterface = null;
        JSONObject interfaceConfig = jsonParameters.getJSONObject(KEY_REGISTRATION_UI_CONFIGURATION);

        String pageTitle = interfaceConfig.getString(KEY_TITLE);
        String pageDescription = interfaceConfig.getString(KEY_PAGE_DESCRIPTION);
        PayloadParameter parameterPin           = null;
        PayloadParameter parameterPinValidation = null;
        PayloadParameter parameterTotpSeed      = null;

        JSONArray parameters = interfaceConfig.getJSONArray(KEY_PARAMETERS);
        for (int i=0;i<parameters.length();i++){
            JSONObject jsonParameter = parameters.getJSONObject(i);

            String name = jsonParameter.getString(KEY_PARAMETER_NAME);
            switch(name){
                case "pin":
                    parameterPin = new PayloadParameter(
                            jsonParameter.getString(KEY_PARAMETER_TITLE),
                            jsonParameter.getString(KEY_PARAMETER_NAME)
                    );
                    break;

                case "pinValidation":
                    parameterPinValidation = new PayloadParameter(
                            jsonParameter.getString(KEY_PARAMETER_TITLE),
                            jsonParameter.getString(KEY_PARAMETER_NAME)
                    );
                    break;

                // A "totpPin" entry fills both the pin slot and the pinValidation slot with
                // separate objects that share its title and the name "totpPin". Because the loop
                // runs in array order, a later "pin" or "pinValidation" entry replaces only its
                // own slot: [totpPin, pin] leaves pin named "pin" and pinValidation named
                // "totpPin".
                case "totpPin":
                    parameterPin = new PayloadParameter(
                            jsonParameter.getString(KEY_PARAMETER_TITLE),
                            jsonParameter.getString(KEY_PARAMETER_NAME)
                    );
                    parameterPinValidation = new PayloadParameter(
                            jsonParameter.getString(KEY_PARAMETER_TITLE),
                            jsonParameter.getString(KEY_PARAMETER_NAME)
                    );
                    break;

                case "totpSeed":
                    parameterTotpSeed = new PayloadParameter(
                            jsonParameter.getString(KEY_PARAMETER_TITLE),
                            jsonParameter.getString(KEY_PARAMETER_NAME)
                    );
                    break;
            }
        }

        userInterface = new TotpAuthenticatorConfig.UserInterfaceConfig(
                    pageTitle,
                    pageDescription,
                    parameterPin,
                    parameterPinValidation,
                    parameterTotpSeed
                    );

        TotpAuthenticatorConfig config = new TotpAuthenticatorConfig(options, userInterface);
        return config;
    }

    private static TotpAuthenticatorConfig.Options parseTotpAuthenticatorOptions(JSONObject jsonParameters) throws NoSuchAlgorithmException, JSONException {
        // The algorithm is resolved first, so an unsupported name aborts parsing with
        // NoSuchAlgorithmException before the two integer keys are read; the length and validity
        // values are then passed on without range checks.
        String totpAlgorithm = parseAlgorithm(jsonParameters.getString(KEY_TOTP_ALGORITHM));
        int totpLength = jsonParameters.getInt(KEY_TOTP_TOKEN_LENGTH);
        int totpValidity = jsonParameters.getInt(KEY_TOTP_VALIDITY);

        TotpAuthenticatorConfig.Options config = new TotpAuthenticatorConfig.Options(
                totpAlgorithm,
                totpLength,
                totpValidity);
        return config;
    }

    /**
     * Maps a hash name to a JCA Mac algorithm name. Matching is case-sensitive and accepts each
     * hash with or without the hyphen: "SHA256" and "SHA-256" both give "HmacSHA256", while
     * "sha256" throws.
     */
    public static String parseAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        // This check runs before the switch, which would throw NullPointerException on a null
        // String; input that Strings.isEmpty rejects is reported as NoSuchAlgorithmException
        // instead.
        if(Strings.isEmpty(algorithm)){
            throw new NoSuchAlgorithmException("TOTP algorithm is null or empty");
        }

        String result;
        switch (algorithm) {
            case "SHA-1":
            case "SHA1":
                result = "HmacSHA1";
                break;
            case "SHA-256":
            case "SHA256":
                result = "HmacSHA256";
                break;
            case "SHA-512":
            case "SHA512":
                result = "HmacSHA512";
                break;
            default:
                throw new NoSuchAlgorithmException("TOTP algorithm "+algorithm+" is not supported!");
        }

        return result;
    }

}
