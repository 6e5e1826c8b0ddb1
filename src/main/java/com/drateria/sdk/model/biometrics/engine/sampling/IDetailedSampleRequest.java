/*
 * Asks the sampler for one detailed sample of a given subject, delivered to the listener.
 */
package com.drateria.sdk.model.biometrics.engine.sampling;

public interface IDetailedSampleRequest<InputType, SubjectType> {

    void requestSample(SubjectType subject, IDetailedSampleAvailableListener<InputType> listener);
}
