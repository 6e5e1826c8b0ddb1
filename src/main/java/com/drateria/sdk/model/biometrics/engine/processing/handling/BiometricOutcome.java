package com.drateria.sdk.model.biometrics.engine.processing.handling;

/**
 * The outcome of handling a processor's results. Codes: 300 success, 187 the results could not be
 * handled (storage or handler failure), any other failure code (213, no match) is a refusal.
 */
public class BiometricOutcome {

    private static final int CODE_HANDLING_ERROR = 187;

    private final boolean success;
    private final int code;
    private final String strDescription;

    public BiometricOutcome(boolean success, int code, String strDescription) {
        this.success = success;
        this.code = code;
        this.strDescription = strDescription;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * A failure to handle the results, as opposed to results that were handled and refused.
     */
    public boolean getIsError() {
        // Only a failure with code 187 counts as an error. For example, (false, 213) is a refusal,
        // and getIsError gives false.
        return !success && code == CODE_HANDLING_ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getStrDescription() {
        return strDescription;
    }
}
