package com.drateria.sdk.orchestrator.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors shared by the SDK's background work.
 */
public final class VeridiumExecutors {

    /**
     * There is no upper bound on threads. Idle ones end after 60 seconds, and the pool is never
     * shut down.
     */
    private static final ExecutorService IO_EXECUTORS = Executors.newCachedThreadPool();

    private VeridiumExecutors() {
    }

    /**
     * One process-wide pool for blocking I/O: HTTP calls and service bindings. Threads are created
     * on demand and reused while idle.
     */
    public static ExecutorService ioExecutors() {
        return IO_EXECUTORS;
    }
}
