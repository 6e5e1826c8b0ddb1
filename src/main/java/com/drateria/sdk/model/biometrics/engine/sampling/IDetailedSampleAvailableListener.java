/*
 * Callback through which a sampler hands over one detailed sample of a requested subject.
 */
package com.drateria.sdk.model.biometrics.engine.sampling;

public interface IDetailedSampleAvailableListener<InputType> {

    void onSampleAvailable(InputType sample);
}
