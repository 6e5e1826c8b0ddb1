package com.drateria.sdk.core;

/**
 * One request that can run asynchronously, reporting to a {@link Callback}, or synchronously on
 * the calling thread.
 */
public interface Call<T> {

    void enqueue(Callback<T> callback);

    /**
     * Implementations throw the checked exceptions of their own work (I/O, key store, licensing).
     */
    T execute() throws Exception;
}
