/*
 * Tests the QR scanner as the app's set-up screen opens it. openScanner builds the set-up screen,
 * clicks scan, builds the scanner from the intent sender that was launched, and stores the capture
 * intent the scanner requests. scan renders text as a QR image with zxing, decodes it and hands
 * the result back on that capture intent. The tests cover a pairing-token QR leading to the
 * profiles list, an otpauth QR that adds a local OTP account (and refuses it the second time), a
 * secret that is not Base32, and unknown text with a retry. Each openScanner call replaces the
 * setup and captureIntent fields, so scan always answers the latest scanner.
 */
package com.drateria.mobilesdk.view.ui.screen.impl.qrscanner;

import static host.Screens.launched;
import static host.Screens.next;
import static host.Screens.register;
import static host.Screens.rows;
import static host.Screens.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.drateria.authenticator.R;
import com.drateria.authenticator.view.ui.screen.impl.ProfilesActivity;
import com.drateria.authenticator.view.ui.screen.impl.SetupDrateRiaActivity;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.mobilesdk.otp.TotpOptions;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.licensing.ValidLicenceShadow;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.otp.OtpAccount;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;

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
import java.util.List;

import host.AppHost;

/**
 * The QR scanner opened from the set-up screen, with the program started by the host behind the licence
 * check (ValidLicenceShadow). The QR images are made here with zxing and read back as the capture screen's
 * CaptureManager hands its result back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = ValidLicenceShadow.class,
        instrumentedPackages = "com.drateria.sdk.orchestrator.internal.device.integrity")
public class QRScannerActivityTest {

    private AppHost host;
    /**
     * Set by openScanner; scan delivers its result against this intent.
     */
    private Intent captureIntent;
    /**
     * The set-up screen from the latest openScanner; tests feed results back to it.
     */
    private SetupDrateRiaActivity setup;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startProgram(ValidLicenceShadow.LICENCE);
        // Only the camera is granted here.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pairingQrPairsRegistersAndEndsOnTheProfilesListWithTheNewProfile() throws Exception {
        String token = host.server.issuePairingToken("member-1", "alice@example.com");
        QRScannerActivity scanner = openScanner();
        // the capture screen builds with its own toolbar as the action bar
        QRCaptureActivity capture = Robolectric.buildActivity(QRCaptureActivity.class, captureIntent).setup().get();
        assertEquals("Scan QR code", capture.getSupportActionBar().getTitle().toString());
        capture.finish();

        scan(scanner, token);

        // The scanned token passes unchanged to the pairing screen, and the scanner finishes.
        Intent pairing = shadowOf(scanner).getNextStartedActivity();
        assertEquals("com.drateria.mobilesdk.view.ui.screen.impl.PairServerActivity", pairing.getComponent().getClassName());
        assertEquals(token, pairing.getStringExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN"));
        assertTrue(scanner.isFinishing());
        // the pairing and registration screens forward their result to the set-up screen
        Instrumentation.ActivityResult registered = register(pairing);
        // Request code 100, the one openScanner asserts the set-up screen used.
        shadowOf(setup).callOnActivityResult(100, registered.getResultCode(), registered.getResultData());
        assertTrue(setup.isFinishing());
        // The set-up screen finishes into the profiles list, which holds alice's row only.
        assertEquals(Collections.singletonList("alice@example.com"), rows(next(setup, ProfilesActivity.class)));
    }

    @Test
    public void otpauthQrAddsALocalOtpAccountOnceAndTheSdkListsIt() throws Exception {
        String otpauth = "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example&digits=8";

        QRScannerActivity scanner = openScanner();
        scan(scanner, otpauth);
        waitFinished(scanner);

        // The scanner finishes with a DRATERIA_RESPONSE result.
        assertTrue(shadowOf(scanner).getResultIntent().hasExtra("com.drateria.orchestrator.DRATERIA_RESPONSE"));
        List<OtpAccount> otpAccounts = VeridiumMobileSDK.getInstance().getSDKProvider().getOtpAuthAccountService()
                .getOtpAccounts().await();
        assertEquals(1, otpAccounts.size());
        assertEquals("Example", otpAccounts.get(0).getIssuer());
        assertEquals("alice@example.com", otpAccounts.get(0).getName());
        assertEquals("JBFHX9CSUMMI2IFV", otpAccounts.get(0).getSecret());
        assertEquals(8, otpAccounts.get(0).getTokenLength());
        List<DrateRiaAccount> accounts = VeridiumMobileSDK.getInstance().getSDKProvider()
                .getEnvironmentPairingManager().getAccounts().execute();
        // The first listed account has the id of external OTP accounts.
        assertEquals(OtpAuthAccountService.EXTERNAL_ACCOUNT_ID, accounts.get(0).getId());
        // the SDK shows the account as a profile with the passcode of its secret, whose Base32 is "Hello!" DE AD BE EF
        DrateRiaProfile profile = profile(otpAccounts.get(0).getId());
        // Uses the profile's TOTP creation time as the clock with SHA-1, 30 s and 8 digits, so
        // both sides compute at the same moment and no period rollover can split them.
        OtpProvider fromSecret = new OtpProvider(profile::getTotpCreatedTs, new TotpOptions("HmacSHA1", 30, 8));
        assertEquals(fromSecret.computeCurrentToken(new byte[]{'H', 'e', 'l', 'l', 'o', '!',
                (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}), profile.getTotpPin());
        assertEquals(fromSecret.getCurrentTokenEndTs(), profile.getTotpEndingTs());

        // the same account scanned again is refused as a duplicate
        QRScannerActivity again = openScanner();
        scan(again, otpauth);
        waitFinished(again);
        DrateRiaErrorResponse error = shadowOf(again).getResultIntent()
                .getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");
        // The second scan fails with code 3005.
        assertEquals(3005, error.getCode());
        // Feeding that error to the set-up screen shows a dialog, and the screen stays open.
        shadowOf(setup).callOnActivityResult(100, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void otpauthQrWhoseSecretIsNotBase32IsRefusedAndTheProfilesListStillLoads() throws Exception {
        // Pairs alice first, so the profiles list has a row to load after the failure.
        host.pairAndRegister("alice@example.com");
        QRScannerActivity scanner = openScanner();

        // "0189" holds characters outside the Base32 alphabet (A to Z and 2 to 7).
        scan(scanner, "otpauth://totp/x?secret=0189");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is the message string for error 1030.
        assertEquals(scanner.getString(com.drateria.sdk.orchestrator.R.string.drateria_error_message_1030),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(Collections.singletonList("alice@example.com"),
                rows(Robolectric.buildActivity(ProfilesActivity.class).setup().get()));
    }

    @Test
    public void unknownQrShowsTheRetryDialogWhoseOkScansAgain() throws Exception {
        QRScannerActivity scanner = openScanner();

        scan(scanner, "not a code of this app");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clears earlier starts so the next started activity is the one the OK button causes.
        shadowOf(scanner).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK starts the capture screen again.
        assertEquals(QRCaptureActivity.class.getName(),
                shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    /** The set-up screen's scan button, then the scanner the SDK opens, which opens the capture screen at once. */
    private QRScannerActivity openScanner() {
        setup = Robolectric.buildActivity(SetupDrateRiaActivity.class).setup().get();
        setup.findViewById(R.id.btn_scan_qr).performClick();
        // The scan button launches an intent sender with request code 100.
        assertEquals(100, shadowOf(setup).getLastIntentSenderRequest().requestCode);
        // The scanner is built from the intent the set-up screen launched.
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, launched(setup)).setup().get();
        // The scanner requests the capture screen at once; its intent is kept for scan.
        captureIntent = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(QRCaptureActivity.class.getName(), captureIntent.getComponent().getClassName());
        return scanner;
    }

    /** Draws the text as a QR image, decodes the image and returns it to the scanner as the capture screen does. */
    private void scan(QRScannerActivity scanner, String text) throws Exception {
        // A 300 by 300 module matrix for the text.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major ARGB pixels, black for set modules and white otherwise; with width
                // 300, the point x 5, y 2 lands at index 605.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
        // Decoding the drawn image means the scanner receives what zxing reads back, wrapped by
        // CaptureManager.resultIntent as the capture screen would wrap it.
        Intent result = CaptureManager.resultIntent(new BarcodeResult(new QRCodeReader().decode(image), null), null);
        shadowOf(scanner).receiveResult(captureIntent, Activity.RESULT_OK, result);
    }

    private static DrateRiaProfile profile(String id) throws InterruptedException {
        // A one-element array lets the anonymous callback store the profile.
        DrateRiaProfile[] found = new DrateRiaProfile[1];
        VeridiumMobileSDK.getInstance().getProfile(id, new Callback<DrateRiaProfile>() {
            @Override
            public void onSuccess(DrateRiaProfile profile) {
                found[0] = profile;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        // Polls up to 100 rounds of idling and 50 ms sleeps; since onFailure does nothing, a
        // failure returns null after the rounds run out.
        for (int i = 0; i < 100 && found[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return found[0];
    }
}
