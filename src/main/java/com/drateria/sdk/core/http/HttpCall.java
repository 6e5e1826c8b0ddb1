package com.drateria.sdk.core.http;

import com.drateria.sdk.core.Call;

/**
 * One HTTP exchange whose answer is read as T. A failure is an IOException, or an HttpException
 * for an answer that is no success.
 */
public interface HttpCall<T> extends Call<T> {
}
