package com.drateria.sdk.bops.dmz;

import com.drateria.sdk.client.api.request.GetPairingInfoRequest;
import com.drateria.sdk.client.api.response.GetPairingInfoResponse;
import com.drateria.sdk.core.http.HttpCall;
import com.drateria.sdk.core.http.OkHttpCall;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The pairing calls to a server's DMZ address, made before the device has any certificate of
 * that server.
 */
public class BopsDmzApiService {

    private final OkHttpClient mHttpClient;
    private final Gson mGson;

    public BopsDmzApiService(OkHttpClient httpClient, Gson gson) {
        mHttpClient = httpClient;
        mGson = gson;
    }

    /**
     * Asks the server at dmzUrl what the enrollment token of a pairing token pairs with.
     */
    public HttpCall<GetPairingInfoResponse> getPairingInfo(String dmzUrl, String token) {
        GetPairingInfoRequest pairingInfoRequest = new GetPairingInfoRequest();
        pairingInfoRequest.setToken(token);
        Request request = new Request.Builder()
                .url(dmzUrl + "/" + pairingInfoRequest.getApiPath())
                .post(RequestBody.create(pairingInfoRequest.getPayload(mGson).getBytes(StandardCharsets.UTF_8),
                        MediaType.get(pairingInfoRequest.getApiContentType())))
                .build();
        // The answer is parsed with the same Gson that wrote the payload.
        return new OkHttpCall<>(mHttpClient, mGson, request, GetPairingInfoResponse.class);
    }
}
