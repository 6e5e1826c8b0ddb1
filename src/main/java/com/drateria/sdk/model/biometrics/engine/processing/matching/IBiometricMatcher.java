package com.drateria.sdk.model.biometrics.engine.processing.matching;

import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * Decides whether a captured biometric matches the enrolled one.
 */
public interface IBiometricMatcher {

    /**
     * It takes any sample type, so one matcher may serve several engines.
     */
    boolean matchBiometrics(BiometricsResult<?> result);
}
