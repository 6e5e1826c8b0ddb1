/*
 * Checks the device context a session gathers. The host server is given system settings that ask
 * for the country code and city and turn on motion data. setUp starts the program behind the
 * licence check, grants location permission, and pairs and registers a profile. The first test
 * activates that profile with a PIN, then simulates a GPS fix, a geocoder answer and motion
 * sensors. It opens a server session with a requester context, accepts the context dialog and
 * answers the PIN, then reads what the server received. The second test denies location permission
 * and asks the environment's ContextDataService directly.
 */
package com.drateria.sdk.orchestrator.internal.device.context;

import static host.Screens.idle;
import static host.Screens.waitFinished;
import static host.Screens.launch;
import static host.Screens.answerPin;
import static host.Screens.openSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;
import com.drateria.sdk.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import host.AppHost;
import host.PlayServicesShadow;

/**
 * Device context for sessions, with the program started by the host behind the licence check and
 * an environment whose settings ask for the location (country and city) and motion: a session
 * sends the device's place and motion to the server and its context dialog names the requester's
 * place; a refused location permission gives the location's error code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ValidLicenceShadow.class, PlayServicesShadow.class, PlayServicesShadow.FusedLocation.class},
        instrumentedPackages = {"com.drateria.sdk.orchestrator.internal.device.integrity",
                "com.google.android.gms.common", "com.google.android.gms.location"})
public class DeviceContextTest {

    private AppHost host;
    private Application app;
    private VeridiumMobileSDK sdk;
    private PairedEnvironmentProvider provider;
    private RegisteringProfile registered;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The filter names the location attributes sessions should send: country code and city.
        host.server.setSystemSetting("locationAttributeFilter", "[\"countryCode\",\"city\"]");
        // This turns on motion data, which arrives at the server as behaviourData.
        host.server.setSystemSetting("is-uba-enabled", "true");
        host.startProgram(ValidLicenceShadow.LICENCE);
        app = RuntimeEnvironment.getApplication();
        // Location is granted for every test; the second test revokes it again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sdk = VeridiumMobileSDK.getInstance();
        // The host server issues the pairing token, and await blocks until pairing ends.
        // Registration then yields the profile that activation and the session use.
        provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", "alice@example.com")).await();
        registered = provider.getRegistrationManager().register("alice@example.com", null, sdk.getPushRegistrationId()).await();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void sessionSendsThePlaceAndMotionAndItsDialogNamesTheRequestersPlace() throws Exception {
        // The profile must be activated with a PIN, and that screen must finish before a session
        // can be opened.
        Activity register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        waitFinished(register);
        // a fix in Kosovo, where the platform geocoder gives the city but no country: the geocoder file has it
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix's coordinates and accuracy are simulated through the LocationManager shadow; its
        // time is now.
        fix.setLatitude(42.6629);
        fix.setLongitude(21.1655);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The Address has only a locality, so any country code sent must come from elsewhere than
        // this geocoder answer.
        Address place = new Address(Locale.US);
        place.setLocality("Pristina");
        // The geocoder is the fused location manager's own field, reached by reflection, so its
        // shadow answers that manager's lookups.
        shadowOf((Geocoder) ReflectionHelpers.getField(sdk.getFusedLocationManager(), "mGeocoder"))
                .setFromLocation(Collections.singletonList(place));
        // a device with motion sensors
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        // The device needs both the feature flags and actual Sensor objects registered with
        // SensorManager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        String sessionId = host.server.openSession("alice@example.com", null);
        // The requester context's city and country code are what the dialog should show as "Lisbon
        // PT".
        host.server.setRequesterContext(sessionId, "{\"ip\":\"203.0.113.7\",\"location\":{\"city\":\"Lisbon\","
                + "\"countryCode\":\"PT\",\"coordinates\":{\"latitude\":38.72,\"longitude\":-9.14}}}");
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        // the screen started the environment's context providers: they gather the fix and the motion
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0.5f, -0.25f, 0.125f}).setTimestamp(2_000_000L).build());
        // Idling the main looper lets the gathered data be processed and the context dialog
        // appear.
        idle();
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Lisbon PT"));
        // Accepting the dialog moves the session on to the PIN prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.authentication_context_accept).performClick();
        answerPin(screen, "1234");
        waitFinished(screen);

        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));
        JsonObject sent = host.server.getSentContext(sessionId);
        JsonObject location = sent.getAsJsonObject("context").getAsJsonObject("location");
        // The country code sent is XK, though the geocoder's Address carried none.
        assertEquals("XK", location.get("countryCode").getAsString());
        // The first rotation x value is the gyroscope's 0.5; it is exact in float, so the delta is
        // 0.
        assertEquals(0.5f, sent.getAsJsonObject("behaviourData").getAsJsonObject("rotationRate")
                .getAsJsonArray("x").get(0).getAsFloat(), 0f);
    }

    @Test
    public void refusedLocationPermissionGivesItsErrorCode() throws Exception {
        // Both location permissions are denied, so the location provider cannot read a fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ContextDataService service = provider.getContextDataService();
        // the device check's integrity service answers on the main thread, so the test idles it
        Task<ContextData> data = service.getContextData(service.getContextChallenges());
        // The task is idled up to 100 times until it succeeds.
        for (int i = 0; i < 100 && !data.isSuccessful(); i++) {
            idle();
        }
        // errorCode is a boxed Integer, so the expected 1055 is boxed too and compared as an
        // object.
        assertEquals(Integer.valueOf(1055), data.getResult().getDeviceContext().location.errorCode);
    }

    // Collects the texts depth-first in child order. A TextView contributes its text, a ViewGroup
    // contributes its children's texts, and any other view contributes nothing.
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
