package com.drateria.sdk.model.biometrics.engine;

import com.drateria.sdk.model.biometrics.engine.impl.ModularBiometricProcessor;
import com.drateria.sdk.model.biometrics.exception.BiometricsException;
import com.drateria.sdk.model.biometrics.factory.IBiometricSamplerFactory;

/**
 * The core interface for interacting with a biometrics engine.
 *
 */
public interface IBiometricsEngine<InputType, SubjectType> {

    /**
     * Sets the biometric engine listener.
     *
     * @param listener the biometric engine listener used in {@link #start(IBiometricSamplerFactory, IBiometricsEngineListener)},
     *                 alternative to {@link IBiometricsEngine#start(IBiometricSamplerFactory, IBiometricsEngineListener)}.
     */
    void setEngineListener(IBiometricsEngineListener<InputType> listener);

    /**
     * Starts the biometric engine.
     *
     * @param factory  the factory used to provide samples to the engine
     * @param listener the biometric engine listener
     * @throws BiometricsException if something unrecoverable happened
     */
    void start(final IBiometricSamplerFactory<InputType, SubjectType> factory, final IBiometricsEngineListener<InputType> listener) throws BiometricsException;

    /**
     * Pauses the biometric engine.
     */
    void pause();

    /**
     * Resumes a paused biometric engine.
     */
    void resume() throws BiometricsException;

    /**
     * Stops the biometric engine.
     */
    void stop() throws BiometricsException;

    /**
     * Gets the current biometric engine state.
     *
     * @return the {@link BiometricsEngineState}
     */
    BiometricsEngineState getState();

    /**
     * Checks if the engine is in one of the given states.
     */
    boolean isInState(BiometricsEngineState... states);

    /**
     * Adds the given processors to the biometrics engine.
     *
     * @param processors the processors
     * @return this engine
     */
    IBiometricsEngine<InputType, SubjectType> addProcessors(final ModularBiometricProcessor<InputType, SubjectType>... processors);

    /**
     * Error details are exposed here as a text message, alongside start, which reports
     * unrecoverable failures by throwing BiometricsException. The interface defines no null or
     * empty contract for the message.
     */
    String getErrorMessage();

    /**
     * Numeric counterpart to getErrorMessage; the interface defines no value range or "no error"
     * value, so callers should not assume one.
     */
    int getErrorCode();

    /**
     * The interface does not fix the unit or meaning of this value, so read it against the
     * implementing engine.
     */
    long getTimeout();
}
