package com.drateria.sdk.authenticator.pin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.drateria.sdk.crypto.TransactionSigningHelper;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.support.base.VeridiumBaseActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The PIN authenticator, on the PinCodeView keypad. With the ENROLL action the user sets a PIN and
 * enters it again; a confirmation that differs is refused and the PIN is set anew. With the
 * AUTHENTICATE action the PIN is entered once and, when signing metadata is given, its transaction
 * text is signed with the profile's PIN key (the metadata's UUID is the key's alias).
 * Extras: PIN_LENGTH (a fixed length; without it any length, confirmed with the confirm key),
 * TITLE, DESCRIPTION and com.drateria.sdk.TX_SIGNING_METADATA. Result: RESULT_OK with the RESPONSE
 * bundle, RESULT_CANCELED, or Integer.MIN_VALUE with the ERROR bundle.
 */
public class PinAuthenticatorActivity extends VeridiumBaseActivity implements PinCodeView.OnPinCodeInsertListener {

    private TextView mDescription;
    /**
     * The first entry while enrolling, until it is confirmed.
     */
    private String mPinCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_authenticator);
        // The keypad screen has no action bar; a theme without one gives null here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Intent intent = getIntent();
        String title = intent.getStringExtra("com.drateria.sdk.authenticator.pin.TITLE");
        ((TextView) findViewById(R.id.pin_title)).setText(title != null ? title
                : getString(isEnrolling() ? R.string.drateria_pin_enroll_title : R.string.drateria_pin_authenticate_title));
        mDescription = findViewById(R.id.pin_description);
        mDescription.setText(intent.getStringExtra("com.drateria.sdk.authenticator.pin.DESCRIPTION"));

        PinCodeView pinCodeView = findViewById(R.id.pin_code_view);
        // Without PIN_LENGTH the view gets -1, which stands for no fixed length.
        pinCodeView.setPinLength(intent.getIntExtra("com.drateria.sdk.authenticator.pin.PIN_LENGTH", -1));
        pinCodeView.setPinCodeInsertListener(this);
    }

    @Override
    public void onPinCodeInsert(PinCodeView view, String pinCode) {
        // Authentication takes a single entry and never uses mPinCode.
        if (!isEnrolling()) {
            authenticate(pinCode);
        } else if (mPinCode == null) {
            // The first entry is held and the keypad cleared, so the next entry is read as its
            // confirmation.
            mPinCode = pinCode;
            view.resetPin();
            mDescription.setText(R.string.drateria_pin_enroll_confirm);
        } else if (mPinCode.equals(pinCode)) {
            // Enrolling never signs, so the response's signed data is null.
            finishWithResponse(new PinAuthenticatorResponse(null, pinCode));
        } else {
            // Clearing the held entry makes the next entry a new first one, so the user sets the
            // PIN again from the start.
            mPinCode = null;
            view.invalidatePin();
            mDescription.setText(R.string.drateria_pin_enroll_mismatch);
        }
    }

    @Override
    public void onDigitInsert() {
    }

    private boolean isEnrolling() {
        // Any other action, or none, is treated as authentication.
        return "com.drateria.sdk.ENROLL".equals(getIntent().getAction());
    }

    private void authenticate(String pinCode) {
        Bundle txSigningMetadata = getIntent().getBundleExtra("com.drateria.sdk.TX_SIGNING_METADATA");
        byte[] signedData = null;
        if (txSigningMetadata != null) {
            try {
                // The metadata's UUID names the key alias. The text is encoded with the platform
                // default charset, which on Android is UTF-8.
                signedData = TransactionSigningHelper.signData(
                        txSigningMetadata.getString("com.drateria.sdk.UUID"),
                        txSigningMetadata.getString("com.drateria.sdk.TRANSACTION_TEXT").getBytes(),
                        txSigningMetadata.getString("com.drateria.sdk.ALGORITHM"));
            } catch (GeneralSecurityException | IOException e) {
                // Only signing failures end here. The error code matches the result code
                // Integer.MIN_VALUE.
                finishWithError(Integer.MIN_VALUE, e.getMessage());
                return;
            }
        }
        // Without signing metadata, signedData stays null and the PIN alone is returned.
        finishWithResponse(new PinAuthenticatorResponse(signedData, pinCode));
    }

    private void finishWithResponse(PinAuthenticatorResponse response) {
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("com.drateria.sdk.authenticator.pin.RESPONSE", response.toBundle()));
        finish();
    }

    private void finishWithError(int errorCode, String errorMessage) {
        setResult(Integer.MIN_VALUE, new Intent()
                .putExtra("com.drateria.sdk.authenticator.pin.ERROR",
                        new PinAuthenticatorErrorResponse(errorCode, errorMessage).toBundle()));
        finish();
    }
}
