/*
 * Pairs the app with a server through a pairing token that the user types in or that arrives as an
 * intent extra. onCreate fills the field from the PAIRING_TOKEN extra when it is present and
 * connects the Next button to enrollFromToken. That method starts SDK enrollment with the trimmed
 * token and launches the returned pending intent with request code 100. onActivityResult handles
 * only that code: a cancel closes the screen, an error extra shows an error dialog that closes the
 * screen, and any other result opens ProfilesActivity. Pressing back asks for confirmation before
 * closing.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;

public class PairServerViaTokenActivity extends ProgressActivity {

    private EditText tokenField;

    private Toolbar toolbar;

    /**
     * The token is trimmed before enrollment, so stray spaces around a pasted token are not sent;
     * if the launch throws, the stack trace is printed and the screen stays open.
     */
    private void enrollFromToken(View view) {
        try {
            VeridiumMobileSDK.getInstance().enroll(tokenField.getText().toString().trim(), null).launchPendingIntent(this, 100);
        } catch (IntentSender.SendIntentException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }

            // An error extra takes priority over success: the error's description is shown, and
            // this screen finishes only when the user presses OK.
            if (data.hasExtra("com.drateria.orchestrator.DRATERIA_ERROR")) {
                DrateRiaErrorResponse error = data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");
                showError(getString(R.string.failed_to_add_new_profile), error.getDescription(), getString(R.string.drateria_ok), this::finish);
            } else {
                // Any result other than a cancel that has no error extra counts as success and
                // moves the user on to the profiles screen.
                startActivity(new Intent(this, ProfilesActivity.class));
                finish();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_url_pair_server);

        tokenField = findViewById(R.id.et_token);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // Callers can skip typing by passing the token as an extra; without it the field keeps the
        // layout's contents.
        String pairingToken = getIntent().getStringExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN");
        if (pairingToken != null) {
            tokenField.setText(pairingToken);
        }

        Button nextBtn = findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this::enrollFromToken);
    }

    /**
     * Back does not close the screen right away; "yes" finishes the screen, and "no" is passed no
     * listener.
     */
    @Override
    public void onBackPressed() {
        showAlert("",
                getString(R.string.drateria_cancel_message),
                getString(R.string.drateria_yes),
                getString(R.string.drateria_no),
                (dialog, which) -> PairServerViaTokenActivity.this.finish(), null);
    }
}
