/*
 * Receives an int error code each time a sampler reports a failure.
 */
package com.drateria.sdk.model.biometrics.engine.sampling;

public interface ISamplerErrorListener {

    void onError(int code);
}
