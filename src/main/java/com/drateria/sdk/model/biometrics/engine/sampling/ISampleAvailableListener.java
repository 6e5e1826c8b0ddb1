/*
 * Callback through which a sampler hands over one basic sample.
 */
package com.drateria.sdk.model.biometrics.engine.sampling;

public interface ISampleAvailableListener<InputType> {

    void onSampleAvailable(InputType sample);
}
