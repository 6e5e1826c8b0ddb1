package com.drateria.sdk.model.biometrics.validation;

/**
 * Tells whether a biometric component can run on this device. Implementations are named in the
 * component's configuration and made by reflection, so they need a public no-arg constructor.
 */
public interface IBiometricsValidator {

    boolean isAvailable();

    /**
     * A component that is available may still lack enrolment support.
     */
    boolean isEnrollmentSupported();
}
