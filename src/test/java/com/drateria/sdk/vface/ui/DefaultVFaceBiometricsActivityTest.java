/*
 * Drives the face capture screen through the SDK's own flows under Robolectric. setUp starts the
 * program with a VFACE method set for member-1, grants location and camera permissions and
 * registers one front camera. answerFace walks from a launching screen through the aggregate
 * screen to the face screen, feeds frames drawn by face() into the camera's preview callback, and
 * hands each result code back up the chain by hand. One test runs without the face licence shadow
 * and expects the licence error; the others register a profile first and then enrol, authenticate
 * or cancel.
 */
package com.drateria.sdk.vface.ui;

import static host.Screens.answerPin;
import static host.Screens.click;
import static host.Screens.idle;
import static host.Screens.launch;
import static host.Screens.nextStarted;
import static host.Screens.openSession;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;
import com.drateria.sdk.vface.camera.PreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Random;

import host.AppHost;
import stubs.vface.ValidFaceLicenceShadow;

/**
 * The VFACE capture screen from the program's start, the front camera given by Robolectric's camera
 * shadow with the test's frames. Without a face licence the screen ends with the licence error;
 * behind it (the face engine stand-in's licence check shadowed, the face licence handed to the core
 * SDK), a profile enrols its face on registration and approves or refuses sessions with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class DefaultVFaceBiometricsActivityTest {

    /**
     * Base64 of a JSON licence of type VFACE with startDate 0 and an expirationDate of
     * Long.MAX_VALUE, so its dates cannot put it out of validity.
     */
    private static final String FACE_LICENCE = Base64.getEncoder().encodeToString(
            ("{\"type\":\"VFACE\",\"name\":\"VFACE\",\"startDate\":0,\"expirationDate\":" + Long.MAX_VALUE + "}")
                    .getBytes(StandardCharsets.UTF_8));

    private AppHost host;
    /**
     * Set by register() and read later to open sessions for the registered profile.
     */
    private RegisteringProfile registered;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Set before startProgram, so the method is in place before any pairing in the test.
        host.server.setAuthenticationMethod("member-1", "VFACE", "{\"options\":{},\"guiConfiguration\":"
                + "{\"title\":\"Face\",\"pageDescription\":\"\",\"parameters\":[]}}");
        host.startProgram(ValidLicenceShadow.LICENCE);
        Application app = RuntimeEnvironment.getApplication();
        // Location and camera are granted up front, before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is registered as the front-facing camera the shadow reports.
        ShadowCamera.addCameraInfo(0, front);
        // the instruction videos are placeholders: the player takes them as empty media
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void unlicensedFaceModuleEndsWithTheLicenceError() {
        // setup() runs create, start and resume; without ValidFaceLicenceShadow the screen
        // finishes within it.
        DefaultVFaceBiometricsActivity activity =
                Robolectric.buildActivity(DefaultVFaceBiometricsActivity.class).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // The test expects Integer.MIN_VALUE as the result code, with the message in the ERRORMSG
        // extra.
        assertEquals(Integer.MIN_VALUE, shadow.getResultCode());
        assertEquals("Invalid Licence", shadow.getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
    }

    @Test
    @Config(shadows = ValidFaceLicenceShadow.class)
    public void enrolledFaceApprovesASessionAndAnotherFaceIsRefused() throws Exception {
        // The same seed always draws the same frame, so enrolment and the first authentication
        // show identical pixels.
        byte[] alice = face(1);
        Activity register = register();
        // false means frames are fed and the capture is not cancelled.
        assertEquals(Activity.RESULT_OK, answerFace(register, alice, false));
        waitFinished(register);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        String sessionId = host.server.openSession("alice@example.com", null, "VFACE");
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        // Accepting the authentication context starts the flow whose next activity answerFace
        // picks up.
        click(com.drateria.sdk.orchestrator.R.id.authentication_context_accept);
        assertEquals(Activity.RESULT_OK, answerFace(screen, alice, false));
        waitFinished(screen);
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
        // The server's session status must agree with the result the screen returned.
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));

        String refused = host.server.openSession("alice@example.com", null, "VFACE");
        screen = openSession(registered.profile.getId(), refused);
        click(com.drateria.sdk.orchestrator.R.id.authentication_context_accept);
        // A face drawn from another seed: the face screen ends with result code 4, and the server
        // marks the session FAILED.
        assertEquals(4, answerFace(screen, face(2), false));
        waitFinished(screen);
        assertEquals("FAILED", host.server.getSessionStatus(refused));
    }

    @Test
    @Config(shadows = ValidFaceLicenceShadow.class)
    public void cancelledCaptureEndsCanceled() throws Exception {
        Activity register = register();
        // With cancel set no frame is fed, so the null frame is never used; the cancel button is
        // pressed once the surface exists.
        assertEquals(Activity.RESULT_CANCELED, answerFace(register, null, true));
        waitFinished(register);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
    }

    /** The face licence handed in, then a profile paired and registered up to its face, its PIN set. */
    private Activity register() throws Exception {
        // The face licence is handed in before the profile is paired and registered, so it is in
        // place when registration reaches the face step.
        VeridiumSDK.getSingleton().init(Collections.singletonList(FACE_LICENCE));
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        registered = host.pairAndRegister("alice@example.com");
        // The intent from activateProfile is launched as the registration screen, and answerPin
        // then enters 1234 at its PIN prompt.
        Activity register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        return register;
    }

    /**
     * The screen's SDK flow up to the face screen, where the preview's surface appears and the camera
     * gives the frame until the screen ends (or the user cancels); the face screen's result code.
     */
    private static int answerFace(Activity screen, byte[] frame, boolean cancel) throws InterruptedException {
        // Each step takes the intent its parent just started and builds that activity from it,
        // since Robolectric does not start started activities on its own.
        ShadowActivity.IntentForResult flow = nextStarted(screen, BiometricsAggregateActivity.class);
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, flow.intent).setup().get();
        ShadowActivity.IntentForResult component = nextStarted(aggregate, DefaultVFaceBiometricsActivity.class);
        DefaultVFaceBiometricsActivity face = Robolectric.buildActivity(DefaultVFaceBiometricsActivity.class, component.intent).setup().get();
        idle();
        // On the enrolment action, the next button is pressed to move on from the screen's first
        // step.
        if ("com.drateria.sdk.ENROLL".equals(component.intent.getAction())) {
            click(R.id.button_next);
        }
        ViewGroup holder = face.findViewById(R.id.previewView);
        PreviewView preview = null;
        // The preview view appears only after idling, so the looper is idled up to 100 times until
        // a PreviewView child of the holder is found.
        for (int i = 0; i < 100 && preview == null; i++) {
            idle();
            for (int c = 0; c < holder.getChildCount(); c++) {
                View child = holder.getChildAt(c);
                preview = child instanceof PreviewView ? (PreviewView) child : preview;
            }
        }
        // Robolectric creates no real surface, so each callback on the fake holder is told the
        // surface was created.
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        if (cancel) {
            face.findViewById(R.id.button_inst_cancel).performClick();
        }
        // The preview's camera is read from its private mCamera field to reach the shadow that can
        // push frames.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(preview, "mCamera"));
        // Up to 100 rounds: each one feeds the frame to the preview callback and idles, stopping
        // once the screen is finishing or its result dialog shows.
        for (int i = 0; i < 100 && !face.isFinishing() && resultDialog() == null; i++) {
            if (!cancel) {
                camera.invokePreviewCallback(frame);
            }
            idle();
        }
        // When the result dialog shows, its next button is pressed before waiting for the screen
        // to finish.
        if (resultDialog() != null) {
            resultDialog().findViewById(R.id.button_next).performClick();
        }
        waitFinished(face);
        // Results travel back in reverse order of launch, from face to aggregate and then from
        // aggregate to the originating screen, each delivered against the intent that started it.
        shadowOf(aggregate).receiveResult(component.intent, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        waitFinished(aggregate);
        shadowOf(screen).receiveResult(flow.intent, shadowOf(aggregate).getResultCode(), shadowOf(aggregate).getResultIntent());
        // Returns the face screen's own code rather than the aggregate's, so callers check the
        // capture outcome itself.
        return shadowOf(face).getResultCode();
    }

    /** The face screen's closing dialog (enrolled, or not recognised), when it shows. */
    private static Dialog resultDialog() {
        // Only a showing dialog that contains tv_mainText counts, so an earlier or unrelated
        // dialog is ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_mainText) != null ? dialog : null;
    }

    /**
     * A 640 x 480 NV21 frame: a dark background and a face of 10-pixel cells whose grey levels the
     * seed draws (each seed another face).
     */
    private static byte[] face(long seed) {
        // Same seed, same sequence of grey levels, so face(1) is the same frame on every call.
        Random random = new Random(seed);
        // 20 columns by 26 rows of cells cover the 200 x 260 pixel face area.
        int[] cells = new int[20 * 26];
        for (int i = 0; i < cells.length; i++) {
            // Cell levels lie between 70 and 199, all brighter than the background of 30.
            cells[i] = 70 + random.nextInt(130);
        }
        // NV21 holds a 640*480 = 307200-byte luma plane followed by interleaved chroma of half
        // that size, 153600 bytes, for 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean inFace = x >= 220 && x < 420 && y >= 110 && y < 370;
                // For example, pixel (235, 125) lies in row (125-110)/10 = 1 and column
                // (235-220)/10 = 1, so it takes cells[1*20+1] = cells[21].
                frame[y * 640 + x] = (byte) (inFace ? cells[(y - 110) / 10 * 20 + (x - 220) / 10] : 30);
            }
        }
        // Chroma bytes of 128 carry no colour, so the frame is greyscale.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }
}
