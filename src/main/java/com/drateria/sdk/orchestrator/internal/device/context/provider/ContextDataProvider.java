package com.drateria.sdk.orchestrator.internal.device.context.provider;

import com.drateria.sdk.orchestrator.internal.device.context.ContextData;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.ContextChallenge;

/**
 * One provider per challenge kind. Callers may offer every challenge to every provider, so a
 * provider must return false for kinds it does not handle, without touching the builder.
 */
public interface ContextDataProvider {
    /**
     * Attempt to resolve the challenge
     *
     * @param challenge context challenge
     * @param builder   a builder to update with the result of challenge
     * @return true if challenge was resolved, false otherwise
     */
    boolean resolveChallenge(ContextChallenge<?> challenge, ContextData.Builder builder);

    /**
     * Start worker, if necessary
     */
    void start();

    /**
     * Stop worker, if necessary
     */
    void stop();
}
