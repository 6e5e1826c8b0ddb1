package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * A sensor or camera that hands samples to a biometrics engine: basic samples until a subject is
 * found, then detailed samples of that subject.
 */
public interface IBiometricSampler<InputType, SubjectType> {

    /**
     * @param errorListener told when the sampler fails
     */
    void init(ISamplerErrorListener errorListener);

    /**
     * This is the counterpart of init and releases the sensor or camera.
     */
    void uninit();

    void startSampling(ISamplingReadyListener<InputType> listener);

    /**
     * Called once basic sampling has found a subject.
     */
    void startDetailedSampling(IDetailedSamplingReadyListener<InputType, SubjectType> listener);
}
