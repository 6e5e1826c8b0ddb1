package com.drateria.sdk.core.http;

import com.drateria.sdk.core.Callback;

/**
 * Receives the answer of an HttpCall, or its IOException or HttpException.
 */
public interface HttpCallback<T> extends Callback<T> {
}
