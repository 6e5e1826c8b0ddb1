package com.drateria.sdk.model.biometrics.engine.processing;

import com.drateria.sdk.model.biometrics.engine.sampling.ISamplingMessageListener;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.domain.BiometricsResult;

/**
 * The main model contract to be implemented by all biometrics processing logic & strategies.
 * <p/>
 * The implementation is based on the batch processing pipeline, where each processable sample is considered a standalone batch of sample items.
 * <p/>
 *
 * @param <SampleInputType> the underlying sensor's sample type
 * @param <SubjectType>     typically the biometric output of the {@link IBiometricSubjectDetectorTemplateMethod#detectSubjectTemplateMethod}
 */
public interface IBiometricProcessor<SampleInputType, SubjectType> {
    /**
     * Facility method for initializing the 'processor' - can be used as a TemplateMethod-esque 'subscription' strategy for resources initialisation
     */
    void init();

    /**
     * Unsubscribes the current 'processor' - a TemplateMethod-esque 'subscription' strategy for his resources uninitialisation
     */
    void uninit();

    /**
     * Main purpose of the processor<br/>
     *
     * @param inputSample a representation of the already-captured sample from the underlying capture device
     * @return true if enough samples were captured and have been processed and no further samples should be submitted
     */
    boolean processSample(SampleInputType inputSample);


    /**
     * Method may be used for pre-detecting subject.
     *
     * @param inputSample the captured sample to inspect
     * @return the detected subject, or null if none was found
     */
    SubjectType detectSubject(SampleInputType inputSample) throws BiometricsException;

    /**
     * Get the UID associated with the current processor
     *
     * @return the processor's UID
     */
    String getUID();

    /**
     * Get the results acquired and processed since the beginning of the processing
     *
     * @return the results acquired and processed so far
     */
    BiometricsResult<SampleInputType> getResults();

    /**
     * Get the underlying processing operation timeout, after which no further sample processing attempts should be made and
     * the operation should be ended forcefully as 'failed'
     *
     * @return the timeout after which it should be stopped. Non-zero and positive. the value is in miliseconds
     */
    long getTimeout();

    /**
     * ModularBiometricProcessor implements pause as a no-op. Callers cannot rely on it to stop
     * sample processing and must simply stop calling processSample.
     */
    void pause();

    /**
     * ModularBiometricProcessor implements resume as a no-op as well. Nothing buffered or
     * suspended is released by it, so processing continues only through further processSample
     * calls.
     */
    void resume();

    /**
     * Hands the processor the sampler that feeds it.
     */
    void addSampleListener(ISamplingMessageListener listener);
}
