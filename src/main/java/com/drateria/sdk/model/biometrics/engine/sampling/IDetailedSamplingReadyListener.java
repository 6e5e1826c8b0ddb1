package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * Told when the sampler can take requests for detailed samples.
 */
public interface IDetailedSamplingReadyListener<InputType, SubjectType> {

    /**
     * @param request asks the sampler for a detailed sample of a subject
     */
    void onSamplingReady(IDetailedSampleRequest<InputType, SubjectType> request);
}
