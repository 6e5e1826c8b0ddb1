package com.drateria.sdk.model.biometrics.factory;

import com.drateria.sdk.model.biometrics.engine.sampling.IBiometricSampler;

/**
 * Makes the sampler that feeds a biometrics engine.
 */
public interface IBiometricSamplerFactory<InputType, SubjectType> {

    /**
     * The returned sampler's type arguments must match the engine's input and subject types.
     */
    IBiometricSampler<InputType, SubjectType> createBiometricSampler();
}
