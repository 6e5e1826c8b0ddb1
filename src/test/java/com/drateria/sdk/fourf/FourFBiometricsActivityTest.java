/*
 * Runs the 4F screen inside the SDK's flow under Robolectric with native graphics. setUp starts
 * the host program, sets up the server's 4F method for member-1, initialises the SDK with the 4F
 * licence, grants permissions and registers one rear camera. answerHand drives one pass of the
 * flow. It builds each started activity itself, feeds the camera a synthetic hand image as both a
 * JPEG still and an NV21 preview frame, and passes each result back to its caller in turn. The
 * first test registers with ridge period 9 and approves only a session answered with the same
 * period. The second checks the hand switch and that closing cancels the screen and releases the
 * camera.
 */
package com.drateria.sdk.fourf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static host.Screens.answerPin;
import static host.Screens.click;
import static host.Screens.idle;
import static host.Screens.launch;
import static host.Screens.nextStarted;
import static host.Screens.openSession;
import static host.Screens.waitFinished;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.fourf.camera.Camera1PreviewView;
import com.drateria.sdk.fourf.ui.FourFUIFragment;
import com.drateria.sdk.fourf.ui.R;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import host.AppHost;
import stubs.fourf.FourFEngineStandIn;
import stubs.fourf.ValidFourFLicenceShadow;

/**
 * The 4F module from the program's start, behind the SDK's and the 4F engine's licence checks: the
 * SDK's flow runs the 4F screen, whose rear camera (Robolectric's, with StillCameraShadow giving the
 * still) gets the test's frames of a hand; a profile registers its right hand and approves sessions with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class,
        shadows = {ValidLicenceShadow.class, ValidFourFLicenceShadow.class, FourFBiometricsActivityTest.StillCameraShadow.class},
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class FourFBiometricsActivityTest {

    /** Robolectric's camera, focusing at once and taking the still the test gives. */
    @Implements(Camera.class)
    public static class StillCameraShadow extends ShadowCamera {
        /**
         * These are the JPEG bytes that answerHand sets before each capture. The field is static
         * because Robolectric creates the shadow instances itself.
         */
        static byte[] still;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once, so the capture goes on without a real focus cycle.
            callback.onAutoFocus(true, null);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with the bytes in still. The shutter and raw
            // callbacks are never invoked.
            jpeg.onPictureTaken(still, null);
        }
    }

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The JSON gives the 4F method empty options and a GUI configuration titled Hand, with no
        // parameters.
        host.server.setAuthenticationMethod("member-1", "4F", "{\"options\":{},\"guiConfiguration\":"
                + "{\"title\":\"Hand\",\"pageDescription\":\"\",\"parameters\":[]}}");
        host.startProgram(ValidLicenceShadow.LICENCE);
        // The SDK licence goes to the host's program start. The 4F licence is passed separately to
        // VeridiumSDK.init afterwards.
        VeridiumSDK.getSingleton().init(Collections.singletonList(ValidFourFLicenceShadow.LICENCE));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Camera id 0 is registered as back-facing, so the engine has a rear camera to open.
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void registeredRightHandApprovesASessionWithTheSameFramesOnly() throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        RegisteringProfile registered = host.pairAndRegister("alice@example.com");
        Activity register = launch(sdk.activateProfile(new DrateRiaProfile(registered.profile)), RegisterAuthenticatorsActivity.class);
        // Ridge period 9 is used both to register and to approve. Period 14 later draws a
        // different hand, and that session must fail.
        answerHand(register, 9);
        answerPin(register, "1234");
        waitFinished(register);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        String sessionId = host.server.openSession("alice@example.com", null, "4F");
        AuthenticateBiometricsActivity screen = openSession(registered.profile.getId(), sessionId);
        // Accepting the authentication context makes the screen start the biometric flow that
        // answerHand then completes.
        click(R.id.authentication_context_accept);
        answerHand(screen, 9);
        waitFinished(screen);
        DrateRiaAuthenticationResponse response = shadowOf(screen).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
        assertEquals(DrateRiaAuthenticationResponse.AuthenticationStatus.AUTHENTICATED, response.getAuthenticationStatus());
        assertEquals("AUTHENTICATED", host.server.getSessionStatus(sessionId));

        String refused = host.server.openSession("alice@example.com", null, "4F");
        screen = openSession(registered.profile.getId(), refused);
        click(R.id.authentication_context_accept);
        // A hand with ridge period 14 instead of 9 does not match the registered one. The server
        // must then mark the session FAILED.
        answerHand(screen, 14);
        waitFinished(screen);
        assertEquals("FAILED", host.server.getSessionStatus(refused));
    }

    @Test
    public void handSwitchAndCancelReachTheEngine() throws Exception {
        // Starts a 4F enrolment straight from VeridiumSDK, with no profile and no server session.
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class,
                VeridiumSDK.getSingleton().enroll("4F")).setup().get();
        FourFBiometricsActivity screen = Robolectric.buildActivity(FourFBiometricsActivity.class,
                nextStarted(aggregate, FourFBiometricsActivity.class).intent).setup().get();
        // Dismisses the dialog shown when an enrolment starts, as answerHand does, before the
        // first fragment is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_next).performClick();
        FourFUIFragment fragment = (FourFUIFragment) screen.getSupportFragmentManager().getFragments().get(0);

        screen.findViewById(R.id.l_switch_hand).performClick();
        // One click on the switch must leave usingRightHand set.
        assertTrue(fragment.usingRightHand);
        // The camera is fetched before closing, so that afterwards the test can check it was
        // released.
        Camera camera = camera();
        screen.findViewById(R.id.iv_close).performClick();
        waitFinished(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(Shadow.<ShadowCamera>extract(camera).isReleased());
    }

    /**
     * Runs the SDK's flow the caller starts to the 4F screen (an enrolment switched to the right hand),
     * shows its camera frames of a hand whose ridges have the given period and hands the flow's result
     * back to the caller.
     */
    private static void answerHand(Activity caller, int ridgePeriod) throws Exception {
        // Robolectric does not launch started activities by itself. Each started intent is
        // therefore rebuilt into a real activity here and set up by hand.
        ShadowActivity.IntentForResult flow = nextStarted(caller, BiometricsAggregateActivity.class);
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, flow.intent).setup().get();
        ShadowActivity.IntentForResult started = nextStarted(aggregate, FourFBiometricsActivity.class);
        FourFBiometricsActivity screen = Robolectric.buildActivity(FourFBiometricsActivity.class, started.intent).setup().get();
        // Only an enrolment shows the intro dialog and needs the switch to the right hand. An
        // authentication skips both steps.
        if ("com.drateria.sdk.ENROLL".equals(started.intent.getAction())) {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_next).performClick();
            screen.findViewById(R.id.l_switch_hand).performClick();
        }
        Camera camera = camera();
        // no surface is made under Robolectric: the camera's preview view, added last, is given one
        ViewGroup preview = screen.findViewById(R.id.camera_preview);
        Camera1PreviewView view = (Camera1PreviewView) preview.getChildAt(preview.getChildCount() - 1);
        view.surfaceCreated(view.getHolder());
        // The image is drawn at the camera's preview size, so the same pixels fit both the NV21
        // frame and the JPEG still.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] luma = hand(size.width, size.height, ridgePeriod);
        Bitmap still = Bitmap.createBitmap(luma, size.width, size.height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        still.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        StillCameraShadow.still = jpeg.toByteArray();
        // An NV21 frame is a full luma plane followed by interleaved chroma at half its size, so
        // it holds width*height*3/2 bytes. Luma bytes take the low byte of each ARGB pixel, which
        // is its grey value. Every chroma byte is 128, which carries no colour. For example, a
        // 640x480 preview would give 307200 luma bytes and 153600 chroma bytes.
        byte[] nv21 = new byte[luma.length * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < luma.length ? luma[i] : 128);
        }
        // Delivers the frame to the preview callback the engine registered, as if the camera had
        // produced it.
        Shadow.<ShadowCamera>extract(camera).invokePreviewCallback(nv21);
        idle();
        // If the screen is still open after the frame, the latest dialog's next button is pressed
        // so that the screen can finish.
        if (!screen.isFinishing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_next).performClick();
        }
        waitFinished(screen);
        // Results are passed back by hand in order. The 4F screen's result goes to the aggregate,
        // then the aggregate's result goes to the caller. Each uses the intent recorded when that
        // activity was started.
        shadowOf(aggregate).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFinished(aggregate);
        shadowOf(caller).receiveResult(flow.intent, shadowOf(aggregate).getResultCode(), shadowOf(aggregate).getResultIntent());
    }

    private static Camera camera() {
        // Reads FourFEngineStandIn's static camera field and then that object's mCamera field,
        // both by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(FourFEngineStandIn.class, "camera"), "mCamera");
    }

    /** Grey pixels of four lit fingers, side by side, with horizontal ridges, on a dark background. */
    private static int[] hand(int width, int height, int ridgePeriod) {
        // Lit columns run from 25% to 77% of the width, in four bands 13% wide whose first 9% is
        // lit. Lit rows run from 30% to 70% of the height. Example: at x/width 0.40, finger is
        // (int)(0.15/0.13)=1 and the offset is 0.02, below 0.09, so the pixel is lit. At 0.35,
        // finger is 0 and the offset is 0.10, so the pixel is background.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float fx = (float) x / width;
                int finger = (int) ((fx - 0.25f) / 0.13f);
                boolean lit = fx >= 0.25f && finger < 4 && fx - 0.25f - finger * 0.13f < 0.09f
                        && y > height * 0.3f && y < height * 0.7f;
                // Lit grey follows a sine over y with the given period, ranging from 120 to 220,
                // with the finger index as a phase shift. The background is 16. With period 9, the
                // ridges repeat every 9 rows.
                int grey = lit ? (int) (170 + 50 * Math.sin(2 * Math.PI * y / ridgePeriod + finger)) : 16;
                // Packs the grey into R, G and B with full alpha. Shifts bind tighter than |, so
                // each shift applies to grey alone.
                pixels[y * width + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
            }
        }
        return pixels;
    }
}
