/*
 * Stores the outputs of a finished biometric result through the given templates storage and
 * reports success or failure as an outcome with a numeric code and message.
 */
package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.domain.BiometricsResult;

public class PersistEnrollmentHandler<InputType> implements IBiometricResultHandler<InputType> {
    private final ITemplatesStorage storage;

    public PersistEnrollmentHandler(ITemplatesStorage s) {
        storage = s;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> results) {
        // With no storage, nothing is stored and the failure outcome is returned.
        if (storage != null) {
            try {
                storage.store(results.getOutputs());
                return new BiometricOutcome(true, 300, "Store success");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Reached when storage is null or store threw a RuntimeException.
        return new BiometricOutcome(false, 187, "Storage failed");
    }
}
