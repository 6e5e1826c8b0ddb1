package com.drateria.sdk.model.biometrics.engine.processing.handling;

import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * Decides what a processor's results mean: stored as an enrolment, matched, cached.
 */
public interface IBiometricResultHandler<InputType> {

    /**
     * Handling failures come back with code 187, so getIsError tells them from refusals.
     */
    BiometricOutcome handleResult(BiometricsResult<InputType> results);
}
