package auth;

import com.google.gson.Gson;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;

import okhttp3.OkHttpClient;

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
}
