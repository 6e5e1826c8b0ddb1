package com.drateria.sdk.model.business;

/**
 * A deferred action with no arguments and no result.
 */
public interface ICallback {

    /**
     * Runs the deferred action, for example to start sampling after onSamplingReady.
     */
    void call();
}
