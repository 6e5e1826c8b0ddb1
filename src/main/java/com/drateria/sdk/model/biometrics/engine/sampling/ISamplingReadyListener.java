package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * Told when the sampler can take requests for basic samples.
 */
public interface ISamplingReadyListener<InputType> {

    /**
     * @param request asks the sampler for the next basic sample
     */
    void onSamplingReady(ISampleRequest<InputType> request);
}
