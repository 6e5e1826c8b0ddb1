package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.exception.BiometricsException;

/**
 * Turns a detailed sample into template bytes.
 */
public interface IBiometricDigestTemplateMethod<InputType> {

    /**
     * Failure is reported by throwing BiometricsException.
     */
    byte[] digestTemplateMethod(InputType inputSample) throws BiometricsException;
}
