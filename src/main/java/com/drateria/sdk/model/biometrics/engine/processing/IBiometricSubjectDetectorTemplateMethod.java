package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.exception.BiometricsException;

/**
 * Finds the subject (a face, a finger) in a basic sample.
 */
public interface IBiometricSubjectDetectorTemplateMethod<InputType, SubjectType> {

    /**
     * @return the subject, or null when the sample holds none
     */
    SubjectType detectSubjectTemplateMethod(InputType inputSample) throws BiometricsException;
}
