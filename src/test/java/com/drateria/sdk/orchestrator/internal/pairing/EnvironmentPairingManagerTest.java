/*
 * Exercises pairing with StandInServer by a pairing token. The resulting provider must store the
 * server's URLs, certificate, pins and member, expose an activated account and notify the accounts
 * listener once. newManager builds each manager over the same named SharedPreferences, so a second
 * manager in a test restores what the first paired, and a removal shows up in any manager built
 * after it. The get helper turns an enqueued Call into a blocking result with a five-second limit.
 */
package com.drateria.sdk.orchestrator.internal.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.drateria.mobilesdk.model.MyVeridiumIDSDKModelFactory;
import com.drateria.mobilesdk.model.MyVeridiumSDKModelFactory;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.bops.dmz.BopsDmzApiService;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.drateria.VeridiumIDSDK;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.internal.SdkContextStorage;
import com.drateria.sdk.orchestrator.internal.device.context.provider.ContextDataProvider;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountStorage;
import com.drateria.sdk.orchestrator.internal.pairing.model.Environment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StandInServer;

/**
 * Pairing with the stand-in server by its pairing token, and the environments kept afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvironmentPairingManagerTest {

    private final Gson mGson = new Gson();
    private StandInServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // A fresh server for each test; tearDown stops it.
        mServer = StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
        VeridiumIDSDK.init(mApp, new MyVeridiumSDKModelFactory(mApp), new MyVeridiumIDSDKModelFactory());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Each call builds a new manager with new collaborators but the same preference names,
     * "sdk-context" and "otp-accounts". State one manager persisted is therefore visible to the
     * next within a test.
     */
    private EnvironmentPairingManager newManager() {
        PairedEnvironmentProviderFactory factory = new PairedEnvironmentProviderFactory(mApp, mGson,
                new OkHttpClient(), LicensingManager.getInstance(mApp), null, null, null, null,
                new ArrayList<ContextDataProvider>());
        SdkContextStorage sdkContextStorage = new SdkContextStorage(
                mApp.getSharedPreferences("sdk-context", Context.MODE_PRIVATE), null);
        OtpAuthAccountService otpAuthAccountService = new OtpAuthAccountService(new OtpAuthAccountStorage(
                mApp.getSharedPreferences("otp-accounts", Context.MODE_PRIVATE), mGson));
        return new EnvironmentPairingManager(mApp, sdkContextStorage, new BopsDmzApiService(new OkHttpClient(), mGson),
                factory, null, mGson, otpAuthAccountService);
    }

    @Test
    public void pairingTokenPairsTheEnvironmentItNames() throws Exception {
        EnvironmentPairingManager manager = newManager();
        List<List<DrateRiaAccount>> notified = new ArrayList<>();
        // Every accounts-changed list is recorded, which lets the test count notifications.
        manager.addOnAccountsChangedListener(notified::add);

        // The token names member-1 and the login data; await blocks until pairing completes.
        PairedEnvironmentProvider provider = manager.pair(mServer.issuePairingToken("member-1", "alice")).await();

        Environment environment = provider.getEnvironmentStorage().getEnvironment();
        assertEquals(mServer.getWebsecUrl(), environment.websecUrl);
        assertEquals(mServer.getDmzUrl(), environment.dmzUrl);
        assertEquals(mServer.getDefaultCertificate(), environment.defaultCertificate);
        // Pins are arrays, so they are compared element by element.
        assertArrayEquals(mServer.getServerPins(), environment.serverCertificatePins);
        assertEquals("member-1", environment.memberDefinition.externalId);
        assertEquals("alice", provider.getEnvironmentStorage().getPairingToken().loginData);
        assertNotNull(provider.getEnvironmentStorage().getSystemSettings());
        // A paired provider also carries a core SDK with a client already set.
        assertNotNull(provider.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient());

        assertEquals(1, manager.getPairedEnvironmentProviders().size());
        DrateRiaAccount account = get(manager.getAccount(provider.getEnvironmentId()));
        assertEquals(provider.getEnvironmentId(), account.getId());
        assertEquals(DrateRiaAccount.Status.ACTIVATED, account.getStatus());
        assertEquals(1, get(manager.getAccounts()).size());
        // Exactly one notification, carrying an account equal to the one getAccount returns.
        assertEquals(1, notified.size());
        assertEquals(account, notified.get(0).get(0));
    }

    @Test
    public void pairedEnvironmentsAreRestoredAtStartAndCanBeRemoved() throws Exception {
        // The first manager pairs and is then dropped; only what it persisted carries over.
        String environmentId = newManager().pair(mServer.issuePairingToken("member-1")).await().getEnvironmentId();

        EnvironmentPairingManager restarted = newManager();
        // Reloads the environments the first manager stored, so the provider can be found by the
        // same id.
        restarted.initializePairedEnvironments();
        PairedEnvironmentProvider provider = restarted.getPairedEnvironmentProvider(environmentId);
        assertNotNull(provider);
        assertEquals(mServer.getWebsecUrl(), provider.getEnvironmentStorage().getEnvironment().websecUrl);

        get(restarted.removeEnvironment(environmentId));
        // Once the removal has completed through get, neither the provider nor its account remains
        // in this manager.
        assertNull(restarted.getPairedEnvironmentProvider(environmentId));
        assertTrue(get(restarted.getAccounts()).isEmpty());
        // A third manager finds nothing, showing that the removal reached storage and not only the
        // in-memory state.
        EnvironmentPairingManager again = newManager();
        again.initializePairedEnvironments();
        assertTrue(again.getPairedEnvironmentProviders().isEmpty());
    }

    @Test
    public void unknownEnvironmentHasNoAccount() throws Exception {
        // Holds the failure. A success completes the future with null, so the cast yields null and
        // reading the error code throws, failing the test instead of leaving it waiting.
        CompletableFuture<Throwable> failure = new CompletableFuture<>();
        newManager().getAccount("none").enqueue(new Callback<DrateRiaAccount>() {
            @Override
            public void onSuccess(DrateRiaAccount result) {
                failure.complete(null);
            }

            @Override
            public void onFailure(Throwable t) {
                failure.complete(t);
            }
        });
        // Waits at most five seconds for either callback.
        assertEquals(EnvironmentPairingManager.ERROR_ENVIRONMENT_NOT_FOUND,
                ((DrateRiaException) failure.get(5, TimeUnit.SECONDS)).getErrorCode());
    }

    /**
     * Bridges the callback API to a blocking value. Success completes the future; failure
     * completes it exceptionally, so get throws an ExecutionException wrapping the cause. A call
     * that never answers ends in a TimeoutException after five seconds.
     */
    private static <T> T get(Call<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.enqueue(new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result.complete(value);
            }

            @Override
            public void onFailure(Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }
}
