package com.drateria.sdk.core;

/**
 * Receives the outcome of an asynchronous call: either a result or the failure that ended it.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onFailure(Throwable t);
}
