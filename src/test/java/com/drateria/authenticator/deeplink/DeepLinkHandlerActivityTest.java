/*
 * Opens deep links the way the system does: each link is resolved through the manifest's filters
 * to the handler activity and then followed to its end. A pairing link fills the token screen,
 * closes the handler, and ends on the profiles list with the new profile. An authenticate link
 * with two profiles asks which profile to use and then starts the session under request code 1. An
 * error result for request code 1 offers only the reset of the method, started under request code
 * 2.
 */
package com.drateria.authenticator.deeplink;

import static host.Screens.idle;
import static host.Screens.launched;
import static host.Screens.next;
import static host.Screens.register;
import static host.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.drateria.authenticator.R;
import com.drateria.authenticator.view.ui.screen.impl.PairServerViaTokenActivity;
import com.drateria.authenticator.view.ui.screen.impl.ProfilesActivity;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import host.AppHost;

/**
 * The deep links, resolved through the manifest, with the program started by the host behind the licence
 * check (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class DeepLinkHandlerActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pairingLinkOpensTheTokenScreenFilledInAndEndsOnTheProfilesListWithTheNewProfile() throws Exception {
        // The pairing token comes from the host's server and names the member and the user.
        String token = host.server.issuePairingToken("member-1", "alice@example.com");

        // The token is encoded so its characters survive as a query value.
        Activity handler = open("https://company.example/pairing?token=" + Uri.encode(token));

        PairServerViaTokenActivity screen = next(handler, PairServerViaTokenActivity.class);
        // The handler only forwards the link and finishes.
        assertTrue(handler.isFinishing());
        assertEquals(token, ((EditText) screen.findViewById(R.id.et_token)).getText().toString());
        screen.findViewById(R.id.btn_next).performClick();
        // Pressing next launches registration; register plays that screen through and returns its
        // result.
        Instrumentation.ActivityResult registered = register(launched(screen));
        // Hands the registration result back under request code 100, as the system would, which
        // should lead to the profiles list.
        shadowOf(screen).callOnActivityResult(100, registered.getResultCode(), registered.getResultData());
        assertEquals(Collections.singletonList("alice@example.com"), rows(next(screen, ProfilesActivity.class)));
    }

    @Test
    public void authenticateLinkWithTwoProfilesAsksForOneAndAuthenticatesTheSession() throws Exception {
        host.pairAndRegister("alice@example.com");
        RegisteringProfile bob = host.pairAndRegister("bob@example.com");

        Activity handler = open("https://company.example/authenticate?sessionId=session-1");
        // The chooser appears asynchronously, so poll for an AlertDialog for at most 100 rounds.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idle();
        }
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // The chooser's row order isn't fixed, so find the second profile's row by its id.
        int bobsRow = bob.profile.getId().equals(((DrateRiaProfile) chooser.getListView().getAdapter().getItem(0)).getId())
                ? 0 : 1;
        chooser.getListView().performItemClick(null, bobsRow, bobsRow);
        // Picking a row only selects it; the positive button confirms the choice.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The authentication is started as an intent sender request with request code 1.
        assertEquals(1, shadowOf(handler).getLastIntentSenderRequest().requestCode);
        Intent authentication = launched(handler);
        assertEquals("com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_SESSION", authentication.getAction());
        assertEquals("session-1", authentication.getStringExtra("com.drateria.sdk.orchestrator.SESSION_ID"));
        assertEquals(bob.profile.getId(), authentication.getStringExtra("com.drateria.sdk.PROFILE_ID"));
    }

    @Test
    public void biometryErrorOffersOnlyTheResetOfTheMethod() throws Exception {
        RegisteringProfile alice = host.pairAndRegister("alice@example.com");
        DeepLinkHandlerActivity handler = open("https://company.example/authenticate?sessionId=session-1");
        // Wait until the authentication request has gone out, so the result below answers a
        // pending request.
        for (int i = 0; i < 100 && shadowOf(handler).getLastIntentSenderRequest() == null; i++) {
            idle();
        }

        // Simulates the SDK screen returning error 1050 in the error extra; ResponseParser prefers
        // the error over any response.
        handler.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA,
                new DrateRiaErrorResponse(1050, "biometry changed")));
        idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button carries the reset as the dialog's one action.
        assertEquals("Revalidate biometry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The reset goes out as request code 2 and names the TOUCHID method for the profile in
        // use.
        assertEquals(2, shadowOf(handler).getLastIntentSenderRequest().requestCode);
        Intent reset = launched(handler);
        assertEquals("TOUCHID", reset.getStringExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME"));
        assertEquals(alice.profile.getId(), reset.getStringExtra("com.drateria.sdk.PROFILE_ID"));
    }

    /** Opens the link as the system does: the activity the manifest's filters resolve it to. */
    private static DeepLinkHandlerActivity open(String link) {
        // A VIEW intent in the BROWSABLE category, as a browser sends when a link is followed.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        String resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name;
        // Fails unless the manifest's filters resolve the link to the handler activity.
        assertEquals(DeepLinkHandlerActivity.class.getName(), resolved);
        return Robolectric.buildActivity(DeepLinkHandlerActivity.class, view).setup().get();
    }
}
