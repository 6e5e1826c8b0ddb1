/*
 * Tests the SDK's entry point directly, without AppHost: starting it, pairing, registering,
 * listing accounts and profiles, building an authentication intent, and the errors a bad pairing
 * token produces. setUp starts the server, installs the key store from AndroidKeyStoreStandIn and
 * writes the licence into the application's meta-data. tearDown stops the server and clears the
 * singleton by reflection, so each test's init creates a new instance. Only tests that add
 * ValidLicenceShadow get past the licence check. savedIntent resolves a pending intent to the
 * intent it starts, and result waits on asynchronous callbacks by pumping the main looper.
 */
package com.drateria.mobilesdk;

import static host.Screens.launched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StandInServer;

/**
 * The SDK's start, enrolment and authentication, against the stand-in server; behind the licence
 * check only with ValidLicenceShadow. The integrity package is instrumented so that its native
 * library (vidc, not on this host) isn't loaded; its native checks then answer Robolectric's
 * defaults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class VeridiumMobileSDKTest {

    /**
     * Key of the extra that carries the token from enroll's intent to pair.
     */
    private static final String PAIRING_TOKEN_EXTRA = "com.drateria.sdk.orchestrator.PAIRING_TOKEN";

    private StandInServer server;
    private Application application;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        AndroidKeyStoreStandIn.install();
        application = RuntimeEnvironment.getApplication();
        // the SDK licence the application hands in, added to its meta-data
        ApplicationInfo info = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo;
        // The package info may have no meta-data bundle, so one is created before the key is
        // added.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // The licence sits where the application hands it in, yet initStopsAtTheLicenceCheck shows
        // init still refuses it when the shadow isn't active.
        info.metaData.putString("com.drateria.sdk.LICENSE", ValidLicenceShadow.LICENCE);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // the SDK is a process-wide singleton; the next test starts its own
        Field instance = VeridiumMobileSDK.class.getDeclaredField("sInstance");
        // sInstance is private, so it must be made accessible before it can be set to null.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void initStopsAtTheLicenceCheck() {
        // Without the shadow, init wraps the LicenseException in an IllegalStateException and
        // keeps no instance, so getInstance throws as well.
        IllegalStateException stopped = assertThrows(IllegalStateException.class,
                () -> VeridiumMobileSDK.init(application, new VeridiumConfiguration.Builder(application).build()));

        assertTrue(stopped.getCause() instanceof LicenseException);
        assertThrows(IllegalStateException.class, VeridiumMobileSDK::getInstance);
    }

    @Test
    @Config(shadows = ValidLicenceShadow.class)
    public void enrolledAccountAndProfileAreListedAndAuthenticate() throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.init(application, new VeridiumConfiguration.Builder(application).build());
        // init returns the same object that getInstance later hands out.
        assertSame(sdk, VeridiumMobileSDK.getInstance());
        String token = server.issuePairingToken("member-1", "alice@example.com");

        // enroll yields a pending intent for the pairing screen that carries the token as an
        // extra; the test reads the token from that intent.
        Intent pairing = savedIntent(sdk.enroll(token, null));
        assertEquals("com.drateria.mobilesdk.view.ui.screen.impl.PairServerActivity", pairing.getComponent().getClassName());
        // what the pairing screen and then the registration screen do with it
        PairedEnvironmentProvider provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(pairing.getStringExtra(PAIRING_TOKEN_EXTRA)).await();
        // Registers under the user name with the SDK's push registration id; await surfaces a
        // failure as an ExecutionException, as pairingError shows.
        RegisteringProfile registered = provider.getRegistrationManager()
                .register("alice@example.com", null, sdk.getPushRegistrationId()).await();

        // getAccounts answers through a callback, so result waits for it.
        List<DrateRiaAccount> accounts = result(sdk::getAccounts);
        assertEquals(1, accounts.size());
        assertEquals(provider.getEnvironmentId(), accounts.get(0).getId());
        // The account records the server's websec URL as its domain.
        assertEquals(server.getWebsecUrl(), accounts.get(0).getDomainUrl());
        List<DrateRiaProfile> profiles = result(sdk::getProfiles);
        assertEquals(1, profiles.size());
        DrateRiaProfile profile = profiles.get(0);
        assertEquals(registered.profile.getId(), profile.getId());

        // authenticate builds an intent for the biometrics screen with the local-authentication
        // action, keyed by environment id and profile id.
        Intent authentication = savedIntent(sdk.authenticate(profile));
        assertEquals("com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity",
                authentication.getComponent().getClassName());
        assertEquals("com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_LOCAL", authentication.getAction());
        assertEquals(provider.getEnvironmentId(), authentication.getStringExtra("com.drateria.sdk.ENVIRONMENT_ID"));
        assertEquals(profile.getId(), authentication.getStringExtra("com.drateria.sdk.PROFILE_ID"));
    }

    @Test
    @Config(shadows = ValidLicenceShadow.class)
    public void badPairingTokenReachesTheCallerAsALocalizedError() throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.init(application, new VeridiumConfiguration.Builder(application).build());
        // A readable token: Base64 of JSON holding the server's DMZ URL, a member id and an
        // enrollment token the server doesn't know.
        String unknownEnrollment = Base64.getEncoder().encodeToString(("{\"dmzURL\":\"" + server.getDmzUrl()
                + "\",\"memberDefinitionExtId\":\"member-1\",\"enrollmentToken\":\"unknown\"}").getBytes(StandardCharsets.UTF_8));

        // Text that isn't a token fails locally with the invalid-token code, while a readable
        // token with an unknown enrollment reaches the server and comes back with its not-found
        // code.
        DrateRiaLocalizedException unreadable = pairingError(sdk, "not a pairing token");
        DrateRiaLocalizedException refused = pairingError(sdk, unknownEnrollment);

        assertEquals(EnvironmentPairingManager.ERROR_INVALID_PAIRING_TOKEN, unreadable.getErrorCode());
        assertEquals(StandInServer.ERROR_NOT_FOUND, refused.getErrorCode());
        // Neither failed attempt leaves a paired environment behind.
        assertTrue(sdk.getSDKProvider().getEnvironmentPairingManager().getPairedEnvironmentProviders().isEmpty());
    }

    /**
     * Pairs as the pairing screen does and turns the failure into what the screen hands back.
     */
    private static DrateRiaLocalizedException pairingError(VeridiumMobileSDK sdk, String token) throws Exception {
        Intent pairing = savedIntent(sdk.enroll(token, null));
        // enroll accepts even an unreadable token, and the failure surfaces only when pair runs,
        // wrapped in an ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> sdk.getSDKProvider()
                .getEnvironmentPairingManager().pair(pairing.getStringExtra(PAIRING_TOKEN_EXTRA)).await());
        assertTrue(failed.getCause() instanceof DrateRiaException);
        LocalizedErrorAdapter errors = sdk.getSDKProvider().getLocalizedErrorAdapter();
        // The adapter maps the SDK exception to a localized one carrying an error code.
        return errors.getLocalizedException(failed.getCause());
    }

    /**
     * The intent a pending intent starts, as an activity launching it would.
     */
    private static Intent savedIntent(DrateRiaPendingIntent pendingIntent) throws Exception {
        // A plain activity to launch from; setup brings it to the resumed state before the launch.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pendingIntent.launchPendingIntent(activity, 1);
        // The request code isn't checked; launched reads back the intent behind the sender
        // request.
        return launched(activity);
    }

    /**
     * Waits for the callback, running the main looper where the SDK delivers its results.
     */
    private static <T> T result(Consumer<Callback<T>> call) throws Exception {
        // Completed by one of the two callback methods; get then returns the value or throws an
        // ExecutionException wrapping the failure.
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                future.complete(result);
            }

            @Override
            public void onFailure(Throwable t) {
                future.completeExceptionally(t);
            }
        });
        // Ten-second deadline: each round runs queued main-looper work and then waits 10 ms on the
        // future. A callback posted to the main thread completes on the first idle, and get
        // returns at once; if nothing ever arrives, the TimeoutException is rethrown after about
        // 10000 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return future.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
    }
}
