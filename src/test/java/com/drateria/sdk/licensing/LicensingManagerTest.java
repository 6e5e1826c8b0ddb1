/*
 * Checks how the SDK's licence loading and usage reporting react when the licensing server refuses
 * with a chosen HTTP status. setUp starts the program with an accepted SDK licence and starts the
 * server. It writes the server's URL into the app's manifest metadata, fills a LicensingStorage
 * with a licence id, a device certificate and the SDK licence, and then initialises the enforcer
 * over the same key-value store. Because the store is shared, the tests can read afterwards what
 * the manager kept, revoked or cleared. Asynchronous answers are turned into blocking results,
 * either through a queue or by polling the server's request log.
 */
package com.drateria.sdk.licensing;

import static host.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.internal.licensing.LicensingGsonFactory;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.model.data.persistence.impl.InMemoryKVStore;
import com.drateria.sdk.vface.ui.DefaultVFaceBiometricsActivity;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.AppHost;
import stubs.licensing.LicensingStandInServer;

/**
 * The licence server enforcement against the refusing licence stand-in, with the program started
 * behind the licence check (ValidLicenceShadow). The test hands in what a licensed, registered
 * device holds: an enrolment bundle (UID=LIC1) under the code's keystore password, and a stored
 * device certificate with its cached SDK and VFACE licences. Nothing in the program calls
 * initializeLicenseEnforcer, so the test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class LicensingManagerTest {

    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the arithmetic in long. It serves as the
     * VFACE licence's period and as the certificate's validity.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Stored in the same Base64-of-JSON form the licence shadow decodes, so a cached load must
     * hand back exactly this string.
     */
    private static final String VFACE = licence("{\"type\":\"BIOLIBS\",\"name\":\"VFACE\"}");

    private AppHost host;
    private LicensingStandInServer server;
    private Application app;
    private LicensingStorage storage;
    private LicensingManager manager;

    @Before
    public void setUp() throws Exception {
        // The program starts with an SDK licence that the shadowed validator accepts, so the test
        // begins behind the licence checks.
        host = new AppHost();
        app = host.startProgram(ValidLicenceShadow.LICENCE);
        server = LicensingStandInServer.start();
        // The server's URL goes into the application's metadata under the licensing host key
        // before the manager is obtained or initialised.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.drateria.sdk.LICENSING_HOST_URL", server.getUrl());
        // This store is shared with the enforcer on the initialiser call below, so writes here are
        // what the manager sees.
        InMemoryKVStore kvStore = new InMemoryKVStore();
        storage = new LicensingStorage(kvStore, LicensingGsonFactory.getGson());
        storage.setLicenseId("LIC1");
        // The device certificate is a PKCS12 whose password is the package name.
        storage.putCertificate(pkcs12("CN=device", app.getPackageName()));
        storage.putSdkLicense(ValidLicenceShadow.LICENCE);
        manager = LicensingManager.getInstance(app);
        // The bundle's subject carries UID=LIC1, the same id stored above, and that id is the one
        // in every request path the server logs.
        manager.initializeLicenseEnforcer(kvStore, pkcs12("UID=LIC1,CN=Licensee", "<KEYSTORE_PASSWORD>"));
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before the host, so neither outlives the test.
        server.stop();
        host.stop();
    }

    @Test
    public void refusedLoadKeepsTheCacheOnAnErrorRevokesOn403AndClearsOn401() throws Exception {
        // The last report is now, so no usage report is due during this test and only the three
        // loads reach the server.
        storeVFace(System.currentTimeMillis());

        // With 500 the failure counts as an error: load still succeeds and hands back the cached
        // map, with the SDK licence from setUp and VFACE from storage.
        server.setRefusal(500);
        Map<?, ?> cached = (Map<?, ?>) load();
        assertEquals(ValidLicenceShadow.LICENCE, cached.get("SDK"));
        assertEquals(VFACE, cached.get("VFACE"));

        // With 403 the licences are revoked: the SDK and biometric licences are removed, but the
        // device certificate stays.
        server.setRefusal(403);
        assertEquals(403, ((HttpException) load()).getCode());
        assertNull(storage.getSdkLicense());
        assertTrue(storage.getBiometricLicenses().isEmpty());
        assertNotNull(storage.getCertificate());

        // With 401 the registration itself is cleared: the certificate and the licence id are
        // gone.
        server.setRefusal(401);
        assertEquals(401, ((HttpException) load()).getCode());
        assertNull(storage.getCertificate());
        assertNull(storage.getLicenseId());
        // Each load issues one GET with an empty body, which is why each entry ends in a space;
        // three loads give three identical entries.
        assertEquals(Collections.nCopies(3, "GET /api/devices/licenses/LIC1 "), server.getRequests());
    }

    /**
     * The face component's result (as a face authentication ends) reaches the SDK's aggregate flow,
     * which reports the usage.
     */
    @Test
    public void faceComponentResultIsCountedAndReportedWhenDue() throws Exception {
        // The last report is two days back against a one-day period, so a report is due once a
        // face result is counted.
        storeVFace(System.currentTimeMillis() - 2 * DAY);
        server.setRefusal(500);

        // The aggregate flow is built from the SDK's authenticate intent, and it starts the face
        // activity, which nextStarted picks out.
        Intent flow = VeridiumSDK.getSingleton().authenticate("VFACE");
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, flow).setup().get();
        ShadowActivity.IntentForResult face = nextStarted(aggregate, DefaultVFaceBiometricsActivity.class);
        // The test feeds RESULT_OK back to the aggregate in place of the face screen's own finish.
        shadowOf(aggregate).receiveResult(face.intent, Activity.RESULT_OK, new Intent());

        List<String> requests = server.getRequests();
        // The report is sent asynchronously, so the test polls up to 100 times at 50 ms, about 5
        // s, until the server logs a request.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(50);
            requests = server.getRequests();
        }
        // A single POST carries one match and zero enrolments and exports for VFACE.
        assertEquals(Collections.singletonList("POST /api/devices/licenses/LIC1/quota "
                + "{\"products\":[{\"name\":\"VFACE\",\"operations\":{\"export\":0,\"enroll\":0,\"match\":1}}]}"), requests);
        // the refusal is an error: the counted operation stays stored until a report is taken
        assertEquals(1, storage.getBiometricLicenses().get("VFACE").matchCount);
        // The aggregate still finishes with RESULT_OK although the report was refused.
        assertEquals(Activity.RESULT_OK, shadowOf(aggregate).getResultCode());
    }

    /**
     * The map has one entry, VFACE, with DAY and the given last-report time. The report body and
     * the matchCount check both refer to this entry.
     */
    private void storeVFace(long lastReport) {
        storage.putBiometricLicenses(Collections.singletonMap("VFACE",
                new BiometricLicense("VFACE", VFACE, DAY, 0, 0, 0, lastReport)));
    }

    /**
     * The callback's two outcomes go into one queue, so the caller gets either the licence map or
     * the Throwable and casts it as the case needs.
     */
    private Object load() throws InterruptedException {
        BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        manager.loadLicenses().enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                answer.add(result);
            }

            @Override
            public void onFailure(Throwable t) {
                answer.add(t);
            }
        });
        // This returns null if no answer arrives within 10 s, and the caller's cast or assertion
        // then fails.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Base64 of the UTF-8 JSON, the licence form the shadow expects.
     */
    private static String licence(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** A key with a self-signed certificate for the subject, as the Base64 of a PKCS12 under the password. */
    private static String pkcs12(String subject, String password) throws Exception {
        // An RSA pair with the provider's default size.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name(subject);
        // Self-signed: issuer and subject are the same name, the serial is 1, and it is valid from
        // now for one DAY.
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + DAY), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty PKCS12 store; a KeyStore refuses entries until it
        // is loaded.
        keyStore.load(null, null);
        // The key entry and the store share one password, so a reader needs only that password.
        keyStore.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
