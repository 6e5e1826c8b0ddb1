/*
 * Drives DrateRiaClient against a StandInServer, using a model that MyVeridiumIDSDKModelFactory
 * builds from an endpoint configuration. That configuration takes the server's websec URL, default
 * certificate, certificate password and pins. Each test registers an account through the register
 * helper or relies on none, then checks a follow-up call. Client calls report to an
 * IDrateRiaListener. The nested Result listener turns that report into a CompletableFuture, which
 * the test waits on for up to 20 seconds. The client's second constructor argument is a callback
 * for connection recovery. The tests that pass one end it with notifyConnectionRecoveryCompleted,
 * either directly or once unlockClient has reported back.
 */
package com.drateria.sdk.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drateria.mobilesdk.model.MyVeridiumIDSDKModelFactory;
import com.drateria.mobilesdk.model.MyVeridiumSDKModelFactory;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IDrateRiaTransport;
import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.api.model.domain.client.registration.ProfileInformation;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.request.GetProfilesRequest;
import com.drateria.sdk.client.api.request.RegisterAccountRequest;
import com.drateria.sdk.client.api.request.session.ChooseAuthenticationRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;
import com.drateria.sdk.client.api.response.GetProfilesResponse;
import com.drateria.sdk.client.api.response.RegisterAccountResponse;
import com.drateria.sdk.client.api.response.session.ChooseAuthenticationResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StandInServer;

/**
 * The client as the SDK builds it (MyVeridiumIDSDKModelFactory), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrateRiaClientTest {

    private StandInServer server;
    private IVeridiumIDSDKModel model;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The default certificate, its password and the pins all come from the running server, so
        // the client's TLS setup matches it.
        IDrateRiaEndpointConfiguration config = new IDrateRiaEndpointConfiguration(server.getWebsecUrl(),
                server.getDefaultCertificate(), server.getDefaultCertificatePassword(), server.getServerPins());
        model = new MyVeridiumIDSDKModelFactory().createModel(
                new MyVeridiumSDKModelFactory(RuntimeEnvironment.getApplication()).createModel(null), config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredAccountMakesAuthenticatedCallsWithTheIssuedCertificate() throws Exception {
        DrateRiaClient client = new DrateRiaClient(model, null);
        RegisterAccountResponse registered = register(client, "member-1", "alice@example.com");

        assertFalse(client.isLocked());
        assertTrue(client.isRegistered());
        // Registration must leave getVal1 strictly between 0 and getVal2. Only that ordering is
        // checked, not the values.
        assertTrue(model.getVal1() > 0 && model.getVal1() < model.getVal2());
        Result<GetProfilesRequest, GetProfilesResponse> profiles = new Result<>();
        // The first profile that getProfiles returns must carry the id that registerAccount handed
        // back.
        client.getProfiles(null, profiles);
        assertEquals(registered.profile.id, profiles.get().profiles.get(0).id);
    }

    @Test
    public void lockedClientRecoversByUnlockingTheStoredCertificate() throws Exception {
        // This first client only registers. The client built next shares the same model, so it
        // starts from the state that registration left there.
        register(new DrateRiaClient(model, null), "member-1", "alice@example.com");
        final AtomicInteger recoveries = new AtomicInteger();
        // A one-element array lets the callback refer to the client it is given to. That client
        // does not exist yet when the lambda is written, and a captured local must be effectively
        // final.
        final DrateRiaClient[] restarted = new DrateRiaClient[1];
        restarted[0] = new DrateRiaClient(model, () -> {
            recoveries.incrementAndGet();
            // unlockClient gets a Result whose follow-up step is
            // notifyConnectionRecoveryCompleted. Recovery is therefore reported done only after
            // unlocking has succeeded or failed.
            restarted[0].unlockClient(new Result<>(restarted[0]::notifyConnectionRecoveryCompleted));
        });
        // A second client over a registered model starts locked. Its first call is expected to run
        // the recovery callback exactly once and leave the client unlocked.
        assertTrue(restarted[0].isLocked());

        Result<GetProfilesRequest, GetProfilesResponse> profiles = new Result<>();
        restarted[0].getProfiles(null, profiles);

        assertEquals(1, profiles.get().profiles.size());
        assertEquals(1, recoveries.get());
        assertFalse(restarted[0].isLocked());
    }

    @Test
    public void serverErrorCodeReachesTheListenerAsAnError() throws Exception {
        final AtomicInteger recoveries = new AtomicInteger();
        final DrateRiaClient[] client = new DrateRiaClient[1];
        client[0] = new DrateRiaClient(model, () -> {
            // nothing to recover with: the call goes on the default certificate
            recoveries.incrementAndGet();
            client[0].notifyConnectionRecoveryCompleted();
        });

        Result<GetProfilesRequest, GetProfilesResponse> profiles = new Result<>();
        // This model was never registered in this test, and the listener is expected to get an
        // error rather than a response.
        client[0].getProfiles(null, profiles);

        Throwable error = profiles.error();
        assertTrue(String.valueOf(error), error instanceof DrateRiaException);
        // The server's error code must reach the listener as the DrateRiaException's own code,
        // here 118. One recovery attempt must come before it.
        assertEquals(118, ((DrateRiaException) error).getErrorCode());
        assertEquals(1, recoveries.get());
    }

    /**
     * The stand-in knows no such session and refuses it, so the body is read where the transport gets it.
     */
    @Test
    public void chooseAuthenticationMethodSendsTheSessionAndTheChoice() throws Exception {
        final List<String> payloads = new CopyOnWriteArrayList<>();
        // A dynamic proxy over IVeridiumIDSDKModel forwards every method to the real model. Only
        // createTransport's result is wrapped in a second proxy, so each send's body is recorded
        // while the call still goes to the real transport.
        IVeridiumIDSDKModel recording = (IVeridiumIDSDKModel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IVeridiumIDSDKModel.class}, (proxy, method, args) -> {
                    // For methods with no parameters args is null, and Method.invoke accepts null
                    // there.
                    Object result = method.invoke(model, args);
                    if (!method.getName().equals("createTransport")) {
                        return result;
                    }
                    IDrateRiaTransport transport = (IDrateRiaTransport) result;
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDrateRiaTransport.class},
                            (p, m, a) -> {
                                if (m.getName().equals("send")) {
                                    // The second argument of send is recorded as the request body.
                                    // A copy-on-write list is used because the proxy records on
                                    // whatever thread the client sends from, while the test thread
                                    // reads the list.
                                    payloads.add((String) a[1]);
                                }
                                try {
                                    return m.invoke(transport, a);
                                } catch (InvocationTargetException e) {
                                    // The transport's own exception is rethrown in place of the
                                    // reflective wrapper, so the client sees the failure type it
                                    // would get without the proxy.
                                    throw e.getCause();
                                }
                            });
                });
        DrateRiaClient client = new DrateRiaClient(recording, null);
        register(client, "member-1", "alice@example.com");

        Result<ChooseAuthenticationRequest, ChooseAuthenticationResponse> chosen = new Result<>();
        client.chooseAuthenticationMethod("session-7", "choice-3", null, chosen);
        // The future is awaited directly instead of through get(), which would turn the expected
        // refusal into an AssertionError.
        chosen.done.get(20, TimeUnit.SECONDS);

        // The newest recorded send is taken, since chooseAuthenticationMethod is the last call
        // made after registration.
        JsonObject body = JsonParser.parseString(payloads.get(payloads.size() - 1)).getAsJsonObject();
        assertEquals("session-7", body.get("sessionId").getAsString());
        assertEquals("choice-3", body.get("choiceCommandId").getAsString());
    }

    /**
     * Issues a pairing token for the member and then registers a PUSH profile for it. The returned
     * token string is not used. If the response has no device id, the calling test fails right
     * here.
     */
    private RegisterAccountResponse register(DrateRiaClient client, String member, String loginData) throws Exception {
        server.issuePairingToken(member);
        Result<RegisterAccountRequest, RegisterAccountResponse> registered = new Result<>();
        client.registerAccount(new ProfileInformation(member, "PUSH", loginData), "push-id",
                new String[]{"4F"}, "1.0", "5.0", null, registered);
        RegisterAccountResponse response = registered.get();
        assertNotNull(response.device.deviceId);
        return response;
    }

    /**
     * A listener that waits for its outcome.
     */
    private static final class Result<Q extends DrateRiaRequest, R extends DrateRiaResponse> implements IDrateRiaListener<Q, R> {

        /**
         * Holds either the response passed to onSuccess or the Throwable passed to onFailure.
         * get() and error() tell the two apart with instanceof.
         */
        final CompletableFuture<Object> done = new CompletableFuture<>();
        /**
         * Runs before the future completes, so its work finishes before a waiting test thread
         * resumes. If it throws, done is never completed, and the wait times out after 20 seconds.
         */
        private final Runnable then;

        Result() {
            this(() -> { });
        }

        Result(Runnable then) {
            this.then = then;
        }

        @Override
        public void onSuccess(R response) {
            then.run();
            done.complete(response);
        }

        @Override
        public void onFailure(Q request, Throwable error) {
            then.run();
            done.complete(error);
        }

        @SuppressWarnings("unchecked")
        R get() throws Exception {
            // If the listener is never called, the 20-second wait ends in a TimeoutException that
            // fails the test.
            Object outcome = done.get(20, TimeUnit.SECONDS);
            if (outcome instanceof Throwable) {
                // A failure outcome becomes an AssertionError with the error as its cause, so the
                // test report shows the reason for the failure.
                throw new AssertionError("call failed", (Throwable) outcome);
            }
            return (R) outcome;
        }

        /**
         * The counterpart of get(): it fails the test when the outcome was a response instead of
         * an error.
         */
        Throwable error() throws Exception {
            Object outcome = done.get(20, TimeUnit.SECONDS);
            assertTrue("expected an error, got " + outcome, outcome instanceof Throwable);
            return (Throwable) outcome;
        }
    }
}
