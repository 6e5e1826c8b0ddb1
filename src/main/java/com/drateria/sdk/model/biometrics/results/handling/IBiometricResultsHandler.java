package com.drateria.sdk.model.biometrics.results.handling;

import java.util.Map;

/**
 * Receives the result of an SDK operation, as BiometricResultsParser reads it, on the main thread.
 */
public interface IBiometricResultsHandler {

    /**
     * @param results the outputs of each biometric, by its UID
     */
    void handleSuccess(Map<String, byte[][]> results);

    void handleCancellation();

    /**
     * handleFailure carries no message; handleError carries one, for a failure to run.
     */
    void handleFailure();

    void handleError(String message);
}
