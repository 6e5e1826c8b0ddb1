package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;

/**
 * First-run screen, opened by the splash when nothing is enrolled: it leads to pairing a server,
 * either by scanning its QR code or by typing its token.
 */
public class SetupDrateRiaActivity extends ProgressActivity {

    /**
     * Started by its class name as a string, so renaming that class is not caught at compile time.
     */
    private static final String PAIR_VIA_TOKEN_ACTIVITY = "com.drateria.authenticator.view.ui.screen.impl.PairServerViaTokenActivity";
    /**
     * onActivityResult acts only on results under this code.
     */
    private static final int REQUEST_ENROLL = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_drateria);

        findViewById(R.id.btn_scan_qr).setOnClickListener(view -> scanQr());
        findViewById(R.id.btn_enter_token).setOnClickListener(view ->
                startActivity(new Intent().setClassName(this, PAIR_VIA_TOKEN_ACTIVITY)));
    }

    /** Without a pairing token the SDK's enrolment opens its QR scanner. */
    private void scanQr() {
        try {
            VeridiumMobileSDK.getInstance().enroll(null, null).launchPendingIntent(this, REQUEST_ENROLL);
        } catch (IntentSender.SendIntentException ex) {
            // When the scanner cannot be opened, nothing is shown and the screen stays as it is.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the enrolment stays on this screen.
        if (requestCode != REQUEST_ENROLL || resultCode == RESULT_CANCELED) {
            return;
        }
        // A result that was not cancelled is expected to carry data.
        if (data.hasExtra("com.drateria.orchestrator.DRATERIA_ERROR")) {
            DrateRiaErrorResponse error = data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");
            showError(getString(R.string.failed_to_add_new_profile), error.getDescription(), getString(R.string.drateria_ok));
        } else {
            // Finishing means Back does not return to setup once a profile exists.
            startActivity(new Intent(this, ProfilesActivity.class));
            finish();
        }
    }
}
