package com.drateria.banking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.authenticator.R;
import com.drateria.banking.model.data.domain.AccountInfo;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import stubs.bank.BankStandIn;

/**
 * The demo bank screen for a profile whose environment names the bank, with the program started by
 * the host behind the licence check (ValidLicenceShadow).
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
        bank = BankStandIn.start();
        host.server.setSystemSetting("demo-bank-url", bank.getUrl());
        host.startProgram(ValidLicenceShadow.LICENCE);
    }

    @After
    public void tearDown() throws Exception {
        bank.stop();
        host.stop();
    }

    @Test
    public void theScreenListsTheAccountsTheBankHoldsForTheProfile() throws Exception {
        RegisteringProfile alice = pairAndRegister("alice@example.com");
        bank.addAccount(alice.profile.getExternalId(), "111", "Checking", "100.00");

        BankAccountsActivity screen = openScreen(alice);
        ListView list = screen.findViewById(R.id.lv_accounts);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Checking", ((AccountInfo) list.getAdapter().getItem(0)).getName());
        assertEquals(alice.profile.getExternalId(),
                ((TextView) screen.findViewById(R.id.tv_username)).getText().toString());
    }

    @Test
    public void aTransferToTheSameAccountIsRefused() throws Exception {
        RegisteringProfile alice = pairAndRegister("alice@example.com");
        bank.addAccount(alice.profile.getExternalId(), "111", "Checking", "100.00");
        BankAccountsActivity screen = openScreen(alice);

        screen.findViewById(R.id.rl_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_transferAmount)).setText("5");
        dialog.findViewById(R.id.btn_transfer).performClick();

        assertEquals(screen.getString(R.string.please_select_a_dif_account), ShadowToast.getTextOfLatestToast());
        assertEquals("100.00", bank.getBalance("111"));
    }

    private RegisteringProfile pairAndRegister(String user) throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        PairedEnvironmentProvider provider = sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(host.server.issuePairingToken("member-1", user)).await();
        return provider.getRegistrationManager().register(user, null, sdk.getPushRegistrationId()).await();
    }

    /** Opens the bank screen for the profile and waits for its accounts. */
    private static BankAccountsActivity openScreen(RegisteringProfile profile) throws Exception {
        Intent intent = new Intent().putExtra("profileId", profile.profile.getId());
        BankAccountsActivity screen = Robolectric.buildActivity(BankAccountsActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.lv_accounts);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return screen;
    }
}
