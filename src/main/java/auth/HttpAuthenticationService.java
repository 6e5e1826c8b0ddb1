/*
 * Sends JSON requests to the demo bank for one account. The OkHttp client and Gson are passed in,
 * not created here. post serialises the body with Gson, enqueues the call, and reports back
 * through the SDK Callback. A transport error or a non-2xx status goes to onFailure, and a 2xx
 * reply body is parsed into the requested type.
 */
package auth;

import com.google.gson.Gson;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The demo bank session over HTTP, for one account, on the app's shared client and Gson.
 */
public class HttpAuthenticationService implements AuthenticationService2 {

    private final DrateRiaAccount account;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public HttpAuthenticationService(DrateRiaAccount account, OkHttpClient httpClient, Gson gson) {
        this.account = account;
        this.httpClient = httpClient;
        this.gson = gson;
    }

    /**
     * Posts the body as JSON and answers on the client's thread with the parsed reply.
     */
    public <T> void post(String url, Object body, Class<T> type, Callback<T> callback) {
        // The same Gson that parses replies also writes the request body, so field naming matches
        // in both directions.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(gson.toJson(body), MediaType.get("application/json")))
                .build();
        // enqueue returns at once. Both callbacks then run on OkHttp's dispatcher thread, not on
        // the thread that called post.
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply, such as 401, reaches the caller as IOException("HTTP 401"), and
                // its body is never parsed.
                if (!response.isSuccessful()) {
                    callback.onFailure(new IOException("HTTP " + response.code()));
                    return;
                }
                // The whole body is read as a string and parsed into the requested type. With
                // Object.class, Gson builds a generic tree of maps and lists.
                callback.onSuccess(gson.fromJson(response.body().string(), type));
            }
        });
    }
}
