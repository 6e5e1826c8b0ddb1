/*
 * Runs one certificate authentication and returns its outcome as this activity's result. A fresh
 * start with the AUTHENTICATE action calls authenticate(), which reads request options from nested
 * intent bundles and shows the prompt. The prompt callback either finishes with a response bundle,
 * waits for a USB permission broadcast, opens NFC settings or finishes as cancelled. Both the
 * broadcast and the return from NFC settings call authenticate() again. Whether the USB receiver
 * was registered survives recreation through the saved instance state, while a pending prompt is
 * cancelled whenever the activity pauses.
 */
package com.drateria.sdk.authenticator.certificate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import com.drateria.sdk.authenticator.piv.R;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.support.base.VeridiumBaseActivity;
import com.drateria.sdk.task.Task;

public class CertificateAuthenticatorActivity extends VeridiumBaseActivity {

    /**
     * Saved-state flag recording whether the USB permission receiver existed, so onCreate can
     * register it again after recreation.
     */
    private static final String KEY_SAVED_STATE_USB_PERMISSION = "com.drateria.sdk.authenticator.certificate.usb-permission";
    /**
     * Registered in the constructor because the Activity Result API requires registration before
     * the activity is started. The callback ignores the returned result and simply retries,
     * whether or not NFC was actually turned on.
     */
    private final ActivityResultLauncher<Intent> mEnableNfcLauncher;
    /**
     * Signal for the prompt currently running; null once that attempt reports back or the activity
     * pauses.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Non-null once registered and never reset to null afterwards; onSaveInstanceState saves
     * exactly this non-null state.
     */
    private BroadcastReceiver mUsbPermissionReceiver;

    public CertificateAuthenticatorActivity() {
        mEnableNfcLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            this.authenticate();
        });
    }

    /**
     * Drops any earlier receiver before creating a new one, so repeated code 5 errors never leave
     * two receivers that would each start an authentication.
     */
    private void registerUsbPermissionReceiver() {
        if (mUsbPermissionReceiver != null) {
            unregisterReceiver(mUsbPermissionReceiver);
        }
        Timber.d("Registered listener for usb permission status update");

        mUsbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context != null) {
                    String action = intent.getAction();
                    if ("com.drateria.sdk.authenticator.piv.usb_permission".equals(action)) {
                        // This locks the anonymous receiver object, not the activity.
                        synchronized (this) {
                            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                            Timber.d("Usb permission granted=%s", permission);
                            if (permission) {
                                authenticate();
                            } else {
                                // A denied or missing permission extra defaults to false and ends
                                // with RESULT_CANCELED.
                                finishWithCancel();
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drateria.sdk.authenticator.piv.usb_permission");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Options must be present at two levels: a Bundle under EXTERNAL_PARAMETERS, and inside it a
     * Bundle under KEY_EXTRA_REQUEST_OPTIONS. A missing bundle at either level ends the activity
     * with an error result. Each call, including retries, builds a new prompt and a new
     * cancellation signal.
     */
    public void authenticate() {
        final Bundle externalParameters = getIntent().getBundleExtra("com.drateria.sdk.EXTERNAL_PARAMETERS");
        final CertificateAuthenticatorRequestOptions requestOptions;
        if (externalParameters != null) {
            Bundle requestOptionsBundle = externalParameters.getBundle(CertificateAuthenticator.KEY_EXTRA_REQUEST_OPTIONS);
            requestOptions = requestOptionsBundle != null ? CertificateAuthenticatorRequestOptions.fromBundle(requestOptionsBundle) : null;
        } else {
            requestOptions = null;
        }

        if (requestOptions == null) {
            // Integer.MIN_VALUE serves as the error code here and also as the result code inside
            // finishWithError.
            finishWithError(Integer.MIN_VALUE, "The request options is not valid");
            return;
        }

        // Replaces any earlier signal; onPause cancels this one if the user leaves before the
        // callback fires.
        mCancellationSignal = new CancellationSignal();
        new CertificateAuthenticatorPrompt.PromptInfo.Builder(this)
                .setTitle(getString(R.string.drateria_certificate_authenticator_title))
                .setDescription(getString(R.string.drateria_certificate_authenticator_pin_instruction))
                .build()
                .authenticate(requestOptions, mCancellationSignal, Task.MAIN_THREAD_EXECUTOR, new CertificateAuthenticator.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // The attempt has ended, so the signal is dropped and onPause has nothing to
                // cancel.
                mCancellationSignal = null;
                // Code 5 is taken to mean the USB device needs permission; the receiver then waits
                // for the permission broadcast. Other codes not listed below leave the activity
                // open, the prompt showing the error until the user cancels.
                if (errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_UNABLE_TO_PROCESS) {
                    registerUsbPermissionReceiver();
                } else if (errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_HW_UNAVAILABLE) {
                    // Code 1 sends the user to the system NFC settings screen; mEnableNfcLauncher
                    // calls authenticate() again when that screen returns.
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    mEnableNfcLauncher.launch(intent);
                } else if (errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_TIMEOUT ||
                        errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_USER_CANCELED ||
                        errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_CANCELED) {
                    // Timeout, user cancel and system cancel all end with RESULT_CANCELED and no
                    // error bundle.
                    finishWithCancel();
                }
            }

            @Override
            public void onAuthenticationSuccessful(CertificateAuthenticator.AuthenticationResult result) {
                mCancellationSignal = null;

                // The result is built and delivered only after a 1500 ms delay. Until then the
                // activity stays open.
                mUiHandler.postDelayed(() -> {
                    CertificateAuthenticatorResponse response = new CertificateAuthenticatorResponse(result.getSignedData(), result.getAlgorithm(), result.getCertificate());
                    Intent intent = new Intent()
                            .putExtra(CertificateAuthenticator.KEY_RESPONSE_EXTRA, response.toBundle());

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }, 1500);
            }
        });
    }

    /**
     * Cancels without any extras, so callers see only the result code.
     */
    public void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void finishWithError(int errorCode, String errorMessage) {
        Bundle response = new CertificateAuthenticatorErrorResponse(errorCode, errorMessage).toBundle();
        // Integer.MIN_VALUE differs from RESULT_OK (-1) and RESULT_CANCELED (0). A caller
        // therefore recognises errors by the result code and then reads the bundle under
        // KEY_ERROR_EXTRA.
        setResult(Integer.MIN_VALUE, new Intent()
                .putExtra(CertificateAuthenticator.KEY_ERROR_EXTRA, response));
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The flag is added before super.onCreate, and it keeps the screen on while a key is held
        // against the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // After recreation authentication is not restarted; only a pending USB permission wait is
        // restored. On a fresh start, an intent action other than AUTHENTICATE leaves the activity
        // idle.
        if (savedInstanceState != null) {
            boolean isUsbPermissionListenerRegistered = savedInstanceState.getBoolean(KEY_SAVED_STATE_USB_PERMISSION, false);
            if (isUsbPermissionListenerRegistered) {
                registerUsbPermissionReceiver();
            }
        } else {
            Intent intent = getIntent();
            if ("com.drateria.sdk.AUTHENTICATE".equals(intent.getAction())) {
                this.authenticate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Timber.e("Activity destroyed");

        // Unregistered here because registerUsbPermissionReceiver only replaces receivers and
        // never removes the last one.
        if (this.mUsbPermissionReceiver != null) {
            unregisterReceiver(this.mUsbPermissionReceiver);
            Timber.e("Usb permission listener unregistered");
        }

        super.onDestroy();
    }

    protected void onPause() {
        // A pending authentication is cancelled; in every case the reference is dropped, so later
        // callbacks see null.
        if (this.mCancellationSignal != null && !this.mCancellationSignal.isCanceled()) {
            this.mCancellationSignal.cancel();
        }

        this.mCancellationSignal = null;
        super.onPause();
    }

    protected void onResume() {
        // A RuntimeException from super.onResume or from the fragment manager call finishes the
        // activity instead of propagating.
        try {
            super.onResume();
            this.getSupportFragmentManager();
        } catch (RuntimeException e) {
            this.finish();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records whether a receiver object exists.
        outState.putBoolean(KEY_SAVED_STATE_USB_PERMISSION, mUsbPermissionReceiver != null);
    }
}
