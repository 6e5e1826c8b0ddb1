package com.drateria.banking;

import static host.Screens.answerPin;
import static host.Screens.idle;
import static host.Screens.launch;
import static host.Screens.launched;
import static host.Screens.next;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.authenticator.R;
import com.drateria.authenticator.view.ui.screen.impl.ProfileActivity;
import com.drateria.authenticator.view.ui.screen.impl.SplashActivity;
import com.drateria.banking.model.data.domain.AccountInfo;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialog.ResultDialog;
import host.AppHost;
import stubs.bank.BankStandIn;

/**
 * The demo bank screen, opened from the profile screen of a profile whose environment names the
 * bank, with the program started by the host behind the licence check (ValidLicenceShadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class BankAccountsActivityTest {

    private AppHost host;
    private BankStandIn bank;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        bank = BankStandIn.start(host.server);
        host.startProgram(ValidLicenceShadow.LICENCE);
    }

    @After
    public void tearDown() throws Exception {
        bank.stop();
        host.stop();
    }

    @Test
    public void theScreenListsTheAccountsTheBankHoldsForTheProfile() throws Exception {
        RegisteringProfile alice = host.pairAndRegister("alice@example.com");
        // named after pairing: the foreground sync brings it when the program comes to the front
        host.server.setSystemSetting("demo-bank-url", bank.getUrl());
        Robolectric.buildActivity(SplashActivity.class, host.launcher()).setup();
        // The profile's own environment storage is polled, because that is where the synced
        // setting lands.
        EnvironmentStorage storage = VeridiumMobileSDK.getInstance().getSDKProvider().getProfilesManager()
                .getEnvironmentProvider(alice.profile.getId()).getEnvironmentStorage();
        for (int i = 0; i < 100 && storage.getSystemSettings().getDemoBankUrl() == null; i++) {
            idle();
        }
        // Accounts are added only once the setting has arrived; two accounts give the two rows
        // asserted below.
        bank.addAccount(alice.profile.getExternalId(), "111", "Checking", "100.00");
        bank.addAccount(alice.profile.getExternalId(), "222", "Savings", "250");

        BankAccountsActivity screen = openScreen(alice);
        ListView list = screen.findViewById(R.id.lv_accounts);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Checking", ((AccountInfo) list.getAdapter().getItem(0)).getName());
        // A whole-number balance of 250 is shown as $250; the name check reads the AccountInfo
        // item itself rather than its row.
        assertEquals("$250", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tv_accountBalance)).getText().toString());
        // The username shown is the profile's external id, the same key the bank stores the
        // accounts under.
        assertEquals(alice.profile.getExternalId(),
                ((TextView) screen.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void aTransferTheBankApprovesAfterAPinAuthenticationMovesTheAmountAndShowsTheBehaviourResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.server.setSystemSetting("demo-bank-url", bank.getUrl());
        RegisteringProfile alice = host.pairAndRegister("alice@example.com");
        // Activating the profile and answering PIN 1234 registers the PIN authenticator that the
        // later approval signs with.
        Activity register = launch(VeridiumMobileSDK.getInstance().activateProfile(new DrateRiaProfile(alice.profile)),
                RegisterAuthenticatorsActivity.class);
        answerPin(register, "1234");
        waitFinished(register);
        bank.addAccount(alice.profile.getExternalId(), "111", "Checking", "100.00");
        bank.addAccount(alice.profile.getExternalId(), "222", "Savings", "5.00");
        BankAccountsActivity screen = openScreen(alice);

        AlertDialog dialog = openTransfer(screen);
        ((Spinner) dialog.findViewById(R.id.spn_toAccount)).setSelection(1);
        // Lets the queued selection be processed before the amount is typed and the transfer
        // submitted.
        idle();
        ((EditText) dialog.findViewById(R.id.et_transferAmount)).setText("25");
        // Moving 25 from Checking at 100.00 to Savings at 5.00 should leave 75.00 and 30.00.
        dialog.findViewById(R.id.btn_transfer).performClick();

        // the bank asks for approval: the authentication screen signs its message with the PIN
        for (int i = 0; i < 100 && shadowOf(screen).getLastIntentSenderRequest() == null; i++) {
            idle();
        }
        // The screen starts the approval through an intent sender with request code 100; the same
        // code delivers the result below.
        assertEquals(100, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        // Robolectric does not start the launched activity, so it is built from the intent the
        // screen sent and given the screen as its caller so its result is recorded.
        ActivityController<AuthenticateBiometricsActivity> controller = Robolectric.buildActivity(
                AuthenticateBiometricsActivity.class, launched(screen));
        shadowOf(controller.get()).setCallingActivity(screen.getComponentName());
        AuthenticateBiometricsActivity authentication = controller.setup().get();
        answerPin(authentication, "1234");
        waitFinished(authentication);
        // The result goes through a parcel as a real cross-activity delivery would, which also
        // checks that the response survives parcelling.
        screen.onActivityResult(100, shadowOf(authentication).getResultCode(),
                parcelled(shadowOf(authentication).getResultIntent()));
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ResultDialog); i++) {
            idle();
        }

        assertEquals("75.00", bank.getBalance("111"));
        assertEquals("30.00", bank.getBalance("222"));
        // The dialog lists the motion result and then the context result, one per line.
        assertEquals("Motion: No motion data\nContext: HIGH (score 1.00)",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_result_message)).getText().toString());
    }

    @Test
    public void theSameAccountOnBothSidesAndAnEmptyOrNonNumericAmountAreRefused() throws Exception {
        host.server.setSystemSetting("demo-bank-url", bank.getUrl());
        RegisteringProfile alice = host.pairAndRegister("alice@example.com");
        bank.addAccount(alice.profile.getExternalId(), "111", "Checking", "100.00");
        bank.addAccount(alice.profile.getExternalId(), "222", "Savings", "5.00");
        BankAccountsActivity screen = openScreen(alice);
        AlertDialog dialog = openTransfer(screen);

        ((EditText) dialog.findViewById(R.id.et_transferAmount)).setText("5");
        // The destination spinner has not been moved yet, which the screen refuses as the same
        // account on both sides before it looks at the amount.
        dialog.findViewById(R.id.btn_transfer).performClick();
        assertEquals(screen.getString(R.string.please_select_a_dif_account), ShadowToast.getTextOfLatestToast());

        ((Spinner) dialog.findViewById(R.id.spn_toAccount)).setSelection(1);
        idle();
        ((EditText) dialog.findViewById(R.id.et_transferAmount)).setText("");
        // With different accounts chosen the amount check runs: an empty string and a lone dot are
        // both refused.
        dialog.findViewById(R.id.btn_transfer).performClick();
        assertEquals(screen.getString(R.string.valid_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_transferAmount)).setText(".");
        dialog.findViewById(R.id.btn_transfer).performClick();
        assertEquals(screen.getString(R.string.valid_amount), ShadowToast.getTextOfLatestToast());

        // No refused attempt reached the bank, so both balances are as seeded.
        assertEquals("100.00", bank.getBalance("111"));
        assertEquals("5.00", bank.getBalance("222"));
    }

    /** Opens the bank screen from the profile's screen and waits for its accounts. */
    private static BankAccountsActivity openScreen(RegisteringProfile profile) throws Exception {
        // Started with the profile id extra, as the profiles list does.
        ProfileActivity profileScreen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(ProfileActivity.EXTRA_PROFILE_ID, profile.profile.getId())).setup().get();
        View bankButton = profileScreen.findViewById(R.id.btn_bank);
        // The bank button appears only once the profile screen has the bank setting, which arrives
        // in the background.
        for (int i = 0; i < 100 && bankButton.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, bankButton.getVisibility());
        bankButton.performClick();
        // Returns the BankAccountsActivity the click started.
        BankAccountsActivity screen = next(profileScreen, BankAccountsActivity.class);
        ListView list = screen.findViewById(R.id.lv_accounts);
        // Accounts load in the background; if none come within the loop, the screen is returned
        // with an empty list and the caller's assertions fail.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        return screen;
    }

    private static AlertDialog openTransfer(BankAccountsActivity screen) throws Exception {
        // The transfer dialog appears only after the click is processed, so idle runs before the
        // latest dialog is taken.
        screen.findViewById(R.id.rl_transfer).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The result as it reaches the caller from another activity: through a parcel. */
    private static Intent parcelled(Intent result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The read position must go back to 0 after writing, otherwise createFromParcel would
        // start reading at the end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Bundle extras are unparcelled lazily with this loader, so the app's response classes can
        // be found when the screen reads them.
        copy.setExtrasClassLoader(BankAccountsActivity.class.getClassLoader());
        return copy;
    }
}
