package com.drateria.sdk.model.biometrics.engine.sampling;

/**
 * A sampler that takes messages from the processors it feeds; each processor is handed the
 * engine's sampler as one.
 */
public interface ISamplingMessageListener {
}
