package com.drateria.sdk.client.listeners;

import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;
import com.drateria.sdk.task.TaskCompletionSource;

/**
 * Receives the outcome of one call to the server, on the client's dispatcher thread.
 */
public interface IDrateRiaListener<T extends DrateRiaRequest, R extends DrateRiaResponse> {

    /**
     * The server answered with no error code.
     */
    void onSuccess(R response);

    /**
     * The call failed: a server error code arrives as a DrateRiaException with that code, a
     * transport or handling failure as its own exception.
     */
    void onFailure(T request, Throwable error);

    /**
     * A listener that completes the source with the response, or fails it with the error.
     */
    static <T extends DrateRiaRequest, R extends DrateRiaResponse> IDrateRiaListener<T, R> completing(
            final TaskCompletionSource<R> source) {
        return new IDrateRiaListener<T, R>() {
            @Override
            public void onSuccess(R response) {
                source.trySetResult(response);
            }

            @Override
            public void onFailure(T request, Throwable error) {
                source.trySetError(error instanceof Exception ? (Exception) error : new Exception(error));
            }
        };
    }
}
