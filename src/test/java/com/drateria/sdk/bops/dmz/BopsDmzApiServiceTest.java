/*
 * Checks that BopsDmzApiService fetches pairing info from the StandInServer that is started fresh
 * before each test and stopped after it. The token the server issues is Base64 text. Its decoded
 * UTF-8 bytes are a PairingToken JSON. The test decodes it and passes the token's own dmzURL and
 * enrollmentToken to the service, so the address called comes from the token. The service is built
 * on an OkHttp client with the LanguageHeaderInterceptor and on a Gson instance.
 */
package com.drateria.sdk.bops.dmz;

import static org.junit.Assert.assertEquals;

import com.drateria.sdk.bops.LanguageHeaderInterceptor;
import com.drateria.sdk.client.api.response.GetPairingInfoResponse;
import com.drateria.sdk.orchestrator.internal.pairing.model.PairingToken;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.OkHttpClient;
import stubs.server.StandInServer;

/**
 * The pairing call to the stand-in server's DMZ address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BopsDmzApiServiceTest {

    private StandInServer server;
    private BopsDmzApiService service;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        service = new BopsDmzApiService(new OkHttpClient.Builder().addInterceptor(new LanguageHeaderInterceptor()).build(),
                new Gson());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pairingInfoOfAnEnrollmentTokenCarriesTheDefaultCertificate() throws Exception {
        // The token is decoded and parsed here only to get the two values that getPairingInfo
        // takes. Those are the DMZ address and the enrollment token.
        String token = server.issuePairingToken("member-1");
        PairingToken pairingToken = new Gson().fromJson(
                new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8), PairingToken.class);

        // execute() hands back the response object itself. The assertions below read its error,
        // definition and websecUrl.
        GetPairingInfoResponse info = service.getPairingInfo(pairingToken.dmzURL, pairingToken.enrollmentToken).execute();

        assertEquals(0, info.error.getErrorCode());
        assertEquals(server.getDefaultCertificate(), info.definition.defaultCertificate);
        assertEquals(server.getWebsecUrl(), info.websecUrl);
    }
}
