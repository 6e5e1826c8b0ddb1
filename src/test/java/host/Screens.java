package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drateria.authenticator.view.ui.screen.impl.ProfilesActivity;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.PairServerActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.authenticator.pin.PinAuthenticatorActivity;
import com.drateria.sdk.integrations.fingerprintdefaultui.activity.FingerprintScannerBiometricsActivity;
import com.drateria.sdk.integrations.fingerprintdefaultui.activity.RecognisingBiometricPromptShadow;
import com.drateria.sdk.orchestrator.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a user does on the program's screens, for the tests: waiting, answering the PIN screen, opening a session. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper's work and gives the program's threads a moment. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // idle() runs only the main looper; the sleep lets the program's own threads move on.
        Thread.sleep(50);
    }

    public static void waitFinished(Activity activity) throws InterruptedException {
        // Up to 100 rounds, at least 5 seconds of sleeping; the assert fails if the activity is
        // still not finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    /** The next screen of the given class that the activity starts for a result (the started queue is shared). */
    public static ShadowActivity.IntentForResult nextStarted(Activity activity, Class<?> started) throws InterruptedException {
        ShadowActivity.IntentForResult request = null;
        // Entries of other classes are taken off the shared queue and lost. Whatever was started
        // before the wanted screen is dropped.
        for (int i = 0; i < 100 && (request == null
                || !started.getName().equals(request.intent.getComponent().getClassName())); i++) {
            idle();
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(started.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** The screen of the given class that the activity starts next, built as the system builds it. */
    public static <T extends Activity> T next(Activity activity, Class<T> screen) throws InterruptedException {
        Intent intent = null;
        // Same waiting as nextStarted, for plain starts: intents of other classes are consumed.
        for (int i = 0; i < 100 && (intent == null || !screen.getName().equals(intent.getComponent().getClassName())); i++) {
            idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start, resume and visible, as the system would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Pairs on the pairing screen the intent opens, registers with the server's form as it comes and the PIN 1234
     * on the screens that follow; the registration screen's result, as its caller receives it.
     */
    public static Instrumentation.ActivityResult register(Intent pairing) throws Exception {
        return register(pairing, false);
    }

    /** The same, with a recognised finger for the fingerprint the member's methods add. */
    public static Instrumentation.ActivityResult register(Intent pairing, boolean finger) throws Exception {
        RegisterActivity register = next(Robolectric.buildActivity(PairServerActivity.class, pairing).setup().get(),
                RegisterActivity.class);
        // The button is clicked once it is enabled, or after 100 rounds of waiting, whichever
        // comes first.
        for (int i = 0; i < 100 && !register.findViewById(R.id.btn_register).isEnabled(); i++) {
            idle();
        }
        register.findViewById(R.id.btn_register).performClick();
        // The request's own intent is passed on, so the result reaches the registration screen
        // under that request.
        registerAuthenticators(register, nextStarted(register, RegisterAuthenticatorsActivity.class).intent, finger);
        return new Instrumentation.ActivityResult(shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
    }

    /** The authenticators' registration the registration screen started, with the PIN 1234 (and a finger); its result handed back. */
    public static void registerAuthenticators(Activity register, Intent steps, boolean finger) throws InterruptedException {
        Activity authenticators = Robolectric.buildActivity(RegisterAuthenticatorsActivity.class, steps).setup().get();
        // The PIN must be answered before the finger. nextStarted would drop a PIN screen that had
        // been started earlier than the flow it waits for.
        answerPin(authenticators, "1234");
        if (finger) {
            answerFinger(authenticators, true);
        }
        waitFinished(authenticators);
        // receiveResult matches the same intent that was started for a result, so the request code
        // reaches onActivityResult.
        shadowOf(register).receiveResult(steps, shadowOf(authenticators).getResultCode(),
                shadowOf(authenticators).getResultIntent());
    }

    /** The rows of the profiles list, once it has loaded. */
    public static List<String> rows(ProfilesActivity profiles) throws InterruptedException {
        ListView list = profiles.findViewById(com.drateria.authenticator.R.id.lv_profiles);
        // An empty list after 100 rounds gives no rows rather than a failure.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Enters the PIN (twice when it is being set) on the PIN screen the activity opens and hands its result back. */
    public static void answerPin(Activity activity, String digits) throws InterruptedException {
        ShadowActivity.IntentForResult request = nextStarted(activity, PinAuthenticatorActivity.class);
        PinAuthenticatorActivity pin = Robolectric.buildActivity(PinAuthenticatorActivity.class, request.intent).setup().get();
        ViewGroup keyboard = pin.findViewById(R.id.keyboard);
        // The ENROLL action means the PIN is being set, so it is entered twice.
        for (int repeat = "com.drateria.sdk.ENROLL".equals(request.intent.getAction()) ? 2 : 1; repeat > 0; repeat--) {
            for (char digit : digits.toCharArray()) {
                // Digits '1' to '9' are children 0 to 8 and '0' is child 10; "1234" clicks
                // children 0, 1, 2 and 3.
                keyboard.getChildAt(digit == '0' ? 10 : digit - '1').performClick();
            }
            // a PIN of no fixed length (no PIN configuration synchronised yet) is confirmed by the user
            if (pin.findViewById(R.id.key_confirm).getVisibility() == View.VISIBLE) {
                pin.findViewById(R.id.key_confirm).performClick();
            }
            // This advances the main looper's clock by 200 ms, so the PIN screen's delayed work
            // runs before the next entry or before the result is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    /**
     * The screen's SDK flow: the aggregate activity it starts, and the fingerprint screen that one
     * starts, where the shadowed prompt recognises the finger, or rejects it three times.
     */
    public static void answerFinger(Activity screen, boolean recognised) throws InterruptedException {
        ShadowActivity.IntentForResult flow = nextStarted(screen, BiometricsAggregateActivity.class);
        BiometricsAggregateActivity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, flow.intent).setup().get();
        ShadowActivity.IntentForResult component = nextStarted(aggregate, FingerprintScannerBiometricsActivity.class);
        FingerprintScannerBiometricsActivity fingerprint = Robolectric.buildActivity(
                FingerprintScannerBiometricsActivity.class, component.intent).setup().get();
        // Nothing is entered here; waitFinished below passes at once.
        if (fingerprint.isFinishing()) {
            // enrolment with the device's finger already enrolled, or a key the device invalidated: the screen ends at once
        } else if (recognised) {
            RecognisingBiometricPromptShadow.recognise();
        } else {
            for (int i = 0; i < 3; i++) {
                // Each rejection is followed by idle() so it is delivered before the next one.
                RecognisingBiometricPromptShadow.reject();
                idle();
            }
        }
        waitFinished(fingerprint);
        // Results go back from the inside out. The aggregate gets the fingerprint's result before
        // it is waited on, then the screen gets the aggregate's.
        shadowOf(aggregate).receiveResult(component.intent, shadowOf(fingerprint).getResultCode(), shadowOf(fingerprint).getResultIntent());
        waitFinished(aggregate);
        shadowOf(screen).receiveResult(flow.intent, shadowOf(aggregate).getResultCode(), shadowOf(aggregate).getResultIntent());
    }

    /** The screen an SDK pending intent opens, started as the SDK starts it. */
    public static <T extends Activity> T launch(DrateRiaPendingIntent pendingIntent, Class<T> screen) throws Exception {
        // A plain activity serves as the caller the pending intent is launched from, with request
        // code 1.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        pendingIntent.launchPendingIntent(caller, 1);
        return Robolectric.buildActivity(screen, launched(caller)).setup().get();
    }

    /** The intent that the pending intent the activity launched last starts. */
    public static Intent launched(Activity activity) {
        // Robolectric's pending intents have RoboIntentSender senders; the saved intent is the one
        // the pending intent wraps.
        RoboIntentSender sender = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
        return shadowOf(sender.getPendingIntent()).getSavedIntent();
    }

    /** The session's push, opened as the SDK opens it, on a screen with a caller, up to its context dialog. */
    public static AuthenticateBiometricsActivity openSession(String profileId, String sessionId) throws Exception {
        Map<String, String> push = new HashMap<>();
        push.put("actionName", "auth");
        push.put("sessionId", sessionId);
        push.put("profileId", profileId);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // processNotification is given the push as the SDK receives it: action "auth" with the
        // session and profile ids.
        VeridiumMobileSDK.getInstance().processNotification(push).launchPendingIntent(caller, 1);
        return sessionScreen(launched(caller), caller.getComponentName());
    }

    /** The authentication screen the intent opens for a session, started for the caller's result, up to its context dialog. */
    public static AuthenticateBiometricsActivity sessionScreen(Intent intent, ComponentName caller) throws InterruptedException {
        ActivityController<AuthenticateBiometricsActivity> controller = Robolectric.buildActivity(
                AuthenticateBiometricsActivity.class, intent);
        // The caller is set before setup, so the screen already has a calling activity during
        // onCreate.
        shadowOf(controller.get()).setCallingActivity(caller);
        AuthenticateBiometricsActivity screen = controller.setup().get();
        // This waits up to 100 rounds for a showing dialog that holds the context accept button.
        // The screen is returned even if none appears.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.authentication_context_accept) != null); i++) {
            idle();
        }
        return screen;
    }

    /** Clicks a button of the dialog in front. */
    public static void click(int button) {
        // This is the most recently shown dialog; the call fails if none has been shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }
}
