package com.drateria.sdk.orchestrator.internal;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;
import com.drateria.sdk.orchestrator.internal.util.StringResources;

import java.util.Locale;

/**
 * Turns errors into texts for the user: the app's string "drateria_error_message_&lt;code&gt;" when
 * it has one, and the names of authentication methods from "drateria_authentication_method_&lt;id&gt;".
 */
public class LocalizedErrorAdapter {

    /**
     * Code given to failures that carry no SDK error code.
     */
    private static final int UNKNOWN_ERROR_CODE = -1;

    private static final String ERROR_MESSAGE_PREFIX = "drateria_error_message_";
    private static final String AUTHENTICATION_METHOD_PREFIX = "drateria_authentication_method_";

    private final VeridiumConfiguration mConfiguration;
    private final StringResources mStringResources;

    public LocalizedErrorAdapter(VeridiumConfiguration configuration, StringResources stringResources) {
        mConfiguration = configuration;
        mStringResources = stringResources;
    }

    /**
     * Keeps the code of a DrateRiaException and replaces its text with the app's string for that
     * code, if any. Other failures get UNKNOWN_ERROR_CODE and their own message. An exception that
     * is already localized is returned as it is.
     */
    public DrateRiaLocalizedException getLocalizedException(Throwable throwable) {
        if (throwable instanceof DrateRiaLocalizedException) {
            return (DrateRiaLocalizedException) throwable;
        }
        // The code -1 is only given here and is never looked up as a string.
        int code = UNKNOWN_ERROR_CODE;
        // May be null. It is passed on unchanged when no string is found.
        String message = throwable.getMessage();
        if (throwable instanceof DrateRiaException) {
            code = ((DrateRiaException) throwable).getErrorCode();
            // Example: error code 1003 reads "drateria_error_message_1003". A null from getString
            // means the app has no such string.
            String localized = mStringResources.getString(ERROR_MESSAGE_PREFIX + code);
            if (localized != null) {
                message = localized;
            }
        }
        // The configuration's verbose setting travels with the exception.
        return new DrateRiaLocalizedException(code, message, mConfiguration.isVerboseEnabled());
    }

    /**
     * The display name of an authentication method, e.g. "PIN" reads the string
     * "drateria_authentication_method_pin". Without such a string the id itself is returned.
     */
    public String getLocalizedAuthenticationMethod(String methodId) {
        // Locale.ROOT makes "PIN" lowercase to "pin" in every locale, Turkish included, where the
        // default would give a dotless i. A null methodId throws NullPointerException.
        String name = mStringResources.getString(AUTHENTICATION_METHOD_PREFIX + methodId.toLowerCase(Locale.ROOT));
        return name != null ? name : methodId;
    }
}
