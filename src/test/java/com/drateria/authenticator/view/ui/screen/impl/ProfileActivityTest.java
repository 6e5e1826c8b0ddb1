/*
 * Exercises the profile screen reached by tapping a row of the profiles list: renaming, refusing
 * an empty alias, deleting and renewing a PIN. The list activity is built on the first call to
 * rows() and kept in profilesList, so openProfile and rowsAfterReturn work on the same instance.
 * rowsAfterReturn pauses and resumes that instance so the list reloads, as it would when the
 * profile screen closes. Profiles come from host.pairAndRegister, and the renewal test first
 * registers a PIN through the SDK so there is one to renew.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import static host.Screens.answerPin;
import static host.Screens.idle;
import static host.Screens.launch;
import static host.Screens.launched;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import host.AppHost;
import host.Screens;

/**
 * The profile screen, opened from a row of the profiles list, with the program started by the host behind
 * the licence check (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class ProfileActivityTest {

    private AppHost host;
    /**
     * Null until the first rows() call creates it; openProfile calls rows() first, so it is set
     * before use.
     */
    private ActivityController<ProfilesActivity> profilesList;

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
    public void savingANewAliasRenamesTheProfileInTheList() throws Exception {
        host.pairAndRegister("alice@example.com");
        ProfileActivity profile = openProfile(0);

        ((EditText) profile.findViewById(R.id.et_alias)).setText("Work");
        profile.findViewById(R.id.btn_save).performClick();
        waitFinished(profile);

        // rowsAfterReturn pauses and resumes again on each call, and the new alias must still show
        // after both calls.
        assertEquals(1, rowsAfterReturn().size());
        assertEquals("Work", rowsAfterReturn().get(0));
    }

    @Test
    public void anEmptyAliasIsRefusedAndNothingIsSaved() throws Exception {
        host.pairAndRegister("alice@example.com");
        ProfileActivity profile = openProfile(0);

        ((EditText) profile.findViewById(R.id.et_alias)).setText("");
        profile.findViewById(R.id.btn_save).performClick();
        idle();

        // The refusal is an alert showing the screen's own error string, and the screen stays
        // open.
        assertEquals(profile.getString(R.string.drateria_error_message_1018), latestAlertMessage());
        assertFalse(profile.isFinishing());
        // The list still shows the registered user name, so nothing was saved.
        assertEquals("alice@example.com", rowsAfterReturn().get(0));
    }

    @Test
    public void deletingAProfileRemovesItFromTheList() throws Exception {
        host.pairAndRegister("alice@example.com");
        host.pairAndRegister("bob@example.com");
        // Row order isn't assumed: the first profile's index is looked up before its row is
        // opened.
        int alicesRow = rows().indexOf("alice@example.com");
        ProfileActivity profile = openProfile(alicesRow);

        profile.findViewById(R.id.btn_delete).performClick();
        waitFinished(profile);

        List<String> rows = rowsAfterReturn();
        assertEquals(1, rows.size());
        assertEquals("bob@example.com", rows.get(0));
    }

    @Test
    public void pinRenewalEndsWithTheRenewedMessage() throws Exception {
        RegisteringProfile alice = host.pairAndRegister("alice@example.com");
        // Activates the profile through its pending intent and answers with a PIN, so the profile
        // has a PIN to renew.
        Activity register = launch(VeridiumMobileSDK.getInstance().activateProfile(new DrateRiaProfile(alice.profile)),
                RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        waitFinished(register);
        // back in the foreground, the program asks the server for its changes (InitManager's foreground listener)
        AtomicBoolean synced = new AtomicBoolean();
        VeridiumMobileSDK.getInstance().addOnEnvironmentStatusChangedListener(accounts -> synced.set(true));
        // updateSettings starts the sync, and the listener sets the flag when the accounts report
        // a change; the loop idles up to 100 times waiting for it before the profile opens.
        VeridiumMobileSDK.getInstance().updateSettings();
        for (int i = 0; i < 100 && !synced.get(); i++) {
            idle();
        }
        ProfileActivity profile = openProfile(0);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_renew_pin).getVisibility());
        profile.findViewById(R.id.btn_renew_pin).performClick();
        idle();
        // Renew goes out as an intent-sender request with code 258, and the test reuses that code
        // when it hands back the result.
        assertEquals(258, shadowOf(profile).getLastIntentSenderRequest().requestCode);
        Intent renewal = launched(profile);
        // The renewal intent names the PIN authenticator and the id of the profile to renew.
        assertEquals("PIN", renewal.getStringExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME"));
        assertEquals(alice.profile.getId(), renewal.getStringExtra("com.drateria.sdk.PROFILE_ID"));

        Activity renew = Robolectric.buildActivity(RegisterAuthenticatorsActivity.class, renewal).setup().get();
        answerPin(renew, "5678");
        waitFinished(renew);
        // Hands the renewal activity's own result code and intent back to the profile screen under
        // 258.
        profile.onActivityResult(258, shadowOf(renew).getResultCode(), shadowOf(renew).getResultIntent());
        idle();

        assertEquals("Your PIN has been renewed.", latestAlertMessage());
    }

    /** Opens the profiles list, waits for its rows and taps one: the screen it starts. */
    private ProfileActivity openProfile(int row) throws Exception {
        // Runs first so that the list exists and its rows are loaded before the click.
        List<String> rows = rows();
        ListView list = profilesList.get().findViewById(R.id.lv_profiles);
        // performItemClick with a null view still calls the list's item listener with this
        // position and id.
        list.performItemClick(null, row, row);
        Intent next = shadowOf(profilesList.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        EditText alias = profile.findViewById(R.id.et_alias);
        // The alias fills in asynchronously, so this idles until it is non-empty, up to 100 times;
        // it must then match the tapped row.
        for (int i = 0; i < 100 && alias.getText().length() == 0; i++) {
            idle();
        }
        assertEquals(rows.get(row), alias.getText().toString());
        return profile;
    }

    private List<String> rows() throws Exception {
        if (profilesList == null) {
            // setup runs create, start and resume once; later calls reuse this controller.
            profilesList = Robolectric.buildActivity(ProfilesActivity.class).setup();
        }
        return Screens.rows(profilesList.get());
    }

    /** The list as it shows when it comes back to the front. */
    private List<String> rowsAfterReturn() throws Exception {
        // Pausing and resuming the same controller replays its lifecycle callbacks, and the two
        // idles give any work the reload posts a chance to run.
        profilesList.pause().resume();
        idle();
        idle();
        return rows();
    }

    private static String latestAlertMessage() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}
