package com.drateria.sdk.model.biometrics.engine;

/**
 * The life cycle of a biometrics engine: INITIATED until started, READY until the first sample is
 * requested, STARTED (or PAUSED) while sampling, then STOPPED, CANCELLED or ERROR.
 */
public enum BiometricsEngineState {
    INITIATED,
    READY,
    STARTED,
    PAUSED,
    /**
     * STOPPED, CANCELLED and ERROR are the three ways a run ends.
     */
    STOPPED,
    CANCELLED,
    ERROR
}
