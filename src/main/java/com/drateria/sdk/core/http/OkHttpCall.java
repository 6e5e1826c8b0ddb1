/*
 * Runs one prepared OkHttp request either on OkHttp's threads (enqueue) or on the calling thread
 * (execute). Both paths go through parse, which rejects a status that is no success and reads the
 * body with Gson.
 */
package com.drateria.sdk.core.http;

import com.drateria.sdk.core.Callback;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HttpCall made with OkHttp; the body of a successful answer is read with Gson as the type.
 */
public class OkHttpCall<T> implements HttpCall<T> {

    private final OkHttpClient mHttpClient;
    private final Gson mGson;
    private final Request mRequest;
    private final Type mType;

    public OkHttpCall(OkHttpClient httpClient, Gson gson, Request request, Type type) {
        mHttpClient = httpClient;
        mGson = gson;
        mRequest = request;
        mType = type;
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        mHttpClient.newCall(mRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                T result;
                // Errors from parse, including an HttpException and Gson's unchecked exceptions,
                // go to onFailure; the callback runs on OkHttp's thread.
                try {
                    result = parse(response);
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public T execute() throws IOException, HttpException {
        return parse(mHttpClient.newCall(mRequest).execute());
    }

    private T parse(Response response) throws IOException, HttpException {
        try {
            // A 404 answer with the message Not Found becomes an HttpException with code 404 and
            // the message "HTTP 404 Not Found".
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            return mGson.fromJson(response.body().string(), mType);
        } finally {
            // Closed on every path, including the thrown HttpException, so the connection is
            // released.
            response.close();
        }
    }
}
