/*
 * Starts QR-driven flows. It checks camera permission, then asks the presenter to scan, and the
 * presenter reports back through the IQRScannerView callbacks implemented here. Intent extras
 * carry the scan messages, location flag, environment id, profile ids and session extra values.
 * The environment id decides which codes are accepted: pairing only without one, offline and
 * online authentication only with one. Accepted codes start the next activity with
 * FLAG_ACTIVITY_FORWARD_RESULT and finish, so that activity's result reaches this screen's caller.
 * External TOTP registration is handled in place and returns RESULT_OK carrying either a register
 * response or an error response. Invalid or unknown codes show a dialog whose OK rescans with the
 * same extras.
 */
package com.drateria.mobilesdk.view.ui.screen.impl.qrscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.QRType;
import com.drateria.mobilesdk.presenter.IQRScannerPresenter;
import com.drateria.mobilesdk.presenter.impl.QRScannerPresenterImpl;
import com.drateria.mobilesdk.view.ui.screen.IQRScannerView;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.AuthenticateBiometricsActivity;
import com.drateria.mobilesdk.view.ui.screen.impl.PairServerActivity;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaRegisterResponse;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.DrateRiaSDKContextProvider;
import com.drateria.sdk.orchestrator.internal.otp.OtpAccount;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QRScannerActivity extends ProgressActivity implements IQRScannerView {

    /**
     * Matches the camera permission request in onCreate with its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1792;

    private IQRScannerPresenter mQRScannerPresenter;

    private PairedEnvironmentProvider mEnvironmentProvider;
    private String mProfileId;
    private String mExternalProfileId;
    /**
     * Passed on, as a copy, only to online session authentication.
     */
    private Map<String, Object> mSessionExtraValues;
    private String mEnvironmentId;

    private LocalizedErrorAdapter mLocalizedErrorAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, whatever its request code, is handed to the presenter, which
        // turns it into one of the view callbacks.
        mQRScannerPresenter.onQRScanResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String topMessage;
        String bottomMessage;
        boolean isLocationRequired = false;
        Bundle extras;

        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();
        if (extras != null) {
            topMessage = extras.getString("qr_scan_primary_message");
            bottomMessage = extras.getString("qr_scan_secondary_message");
            isLocationRequired = extras.getBoolean(
                    "qr_scan_is_location_required",
                    false
            );
            // The extra must be a HashMap or absent; a Serializable of another type fails this
            // cast.
            mSessionExtraValues = (HashMap<String, Object>)
                    extras.getSerializable("com.drateria.sdk.orchestrator.SESSION_EXTRA_VALUES");
            mEnvironmentId = extras.getString("com.drateria.sdk.ENVIRONMENT_ID");
            mProfileId = extras.getString("com.drateria.sdk.PROFILE_ID");

            mExternalProfileId = extras.getString("com.drateria.sdk.PROFILE_ID_EXTERNAL");
        } else {
            topMessage = null;
            bottomMessage = null;
        }

        DrateRiaSDKContextProvider sdkContextProvider =
                VeridiumMobileSDK.getInstance().getSDKProvider();

        mLocalizedErrorAdapter = sdkContextProvider.getLocalizedErrorAdapter();

        // Without an environment id the provider stays null, and the presenter is given a null
        // context data service.
        if (mEnvironmentId != null) {
            mEnvironmentProvider = sdkContextProvider.getEnvironmentPairingManager()
                    .getPairedEnvironmentProvider(mEnvironmentId);
        }
        // The second argument is true exactly when a profile id was supplied.
        mQRScannerPresenter = new QRScannerPresenterImpl(
                mEnvironmentProvider != null ? mEnvironmentProvider.getContextDataService() : null,
                mProfileId != null
        );
        mQRScannerPresenter.setView(this);

        // The scan starts here only if the camera is already granted; otherwise
        // onRequestPermissionsResult starts it after the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA_PERMISSION);
        } else {
            mQRScannerPresenter.scanQR(mEnvironmentId, topMessage, bottomMessage, isLocationRequired);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the view reference given to the presenter in onCreate.
        mQRScannerPresenter.setView(null);
    }

    @Override
    public void onNavigateToPairServerActivity(String pairingToken) {
        // Pairing is refused when the screen was opened for an existing environment; the user sees
        // the invalid-code dialog instead.
        if (mEnvironmentId != null) {
            onInvalidQRScanned(
                    getString(R.string.drateria_qr_error_title_invalid),
                    getString(R.string.drateria_error_message_1001)
            );
            return;
        }

        Intent intent = new Intent(this, PairServerActivity.class)
                .putExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN", pairingToken)
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // The user token is copied only when it is non-empty, and export options only when
        // present, so the pairing screen sees the same optional extras this screen received.
        String userToken = getIntent().getStringExtra("com.drateria.sdk.orchestrator.USER_TOKEN");
        if (!TextUtils.isEmpty(userToken)) {
            intent.putExtra("com.drateria.sdk.orchestrator.USER_TOKEN", userToken);
        }
        ArrayList<? extends Parcelable> exportOptions =
                getIntent().getParcelableArrayListExtra("com.drateria.sdk.orchestrator.BIOMETRIC_EXPORT_OPTIONS");
        if (exportOptions != null) {
            intent.putParcelableArrayListExtra("com.drateria.sdk.orchestrator.BIOMETRIC_EXPORT_OPTIONS", exportOptions);
        }
        // Finishing right after the launch, together with the forward-result flag, makes
        // PairServerActivity answer this screen's caller directly.
        startActivity(intent);
        finish();
    }

    @Override
    public void onQRExternalTOTPRegistration(OtpAccount otpAccount) {
        showProgress(R.string.drateria_processing);
        final OtpAuthAccountService otpAuthAccountService =
                VeridiumMobileSDK.getInstance().getSDKProvider().getOtpAuthAccountService();

        // Checks for an existing account first. If the lookup succeeds with a non-null account,
        // the chain fails with 3005. If it fails or returns null, the account is added.
        otpAuthAccountService.getOtpAccount(otpAccount.getId()).continueWithTask(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                return Task.forException(
                        new DrateRiaException(
                                3005,
                                String.format(
                                        "Otp account id=%s already exists",
                                        otpAccount.getId())
                        )
                );
            }
            return otpAuthAccountService.addOtpAccount(otpAccount);
        }).continueWith(task -> {
            // Runs on the main thread executor, so hiding progress, setResult and finish happen on
            // the UI thread.
            hideProgress();
            Intent response;
            if (task.isSuccessful()) {
                Timber.d("External OTP added");
                response = new Intent()
                        .putExtra("com.drateria.orchestrator.DRATERIA_RESPONSE",
                                new DrateRiaRegisterResponse(otpAccount.getId()));
            } else {
                Exception ex = task.getException();
                Timber.d(ex, "External OTP not added");
                DrateRiaErrorResponse error;
                // DrateRiaException errors keep their code through the localized adapter; any
                // other failure becomes the generic 3004.
                if(ex instanceof DrateRiaException){
                    // The adapter supplies the error code and localized message. A duplicate
                    // account therefore reports 3005 with its localized text.
                    DrateRiaLocalizedException vidException = mLocalizedErrorAdapter.getLocalizedException(ex);
                    error = new DrateRiaErrorResponse(
                            vidException.getErrorCode(),
                            vidException.getMessage()
                    );
                } else {
                    error = new DrateRiaErrorResponse(
                            3004,
                            getString(R.string.drateria_error_message_3004));
                }
                response = new Intent()
                        .putExtra("com.drateria.orchestrator.DRATERIA_ERROR", error);
            }
            // RESULT_OK is used for both outcomes, so callers tell success from failure by which
            // extra the intent carries.
            setResult(RESULT_OK, response);
            finish();
            return null;
        }, Task.MAIN_THREAD_EXECUTOR);
    }

    @Override
    public void onQRRequestOfflineAuthentication(String[] exploiterMachineId) {
        // Offline authentication needs an environment; without one the 1001 invalid-code dialog is
        // shown.
        if (mEnvironmentId == null) {
            onInvalidQRScanned(
                    getString(R.string.drateria_qr_error_title_invalid),
                    getString(R.string.drateria_error_message_1001)
            );
            return;
        }

        // Index 4 of the scanned fields (the whole split offline QR) must equal the external
        // profile id; without one the QR is refused as a mismatch.
        if (!exploiterMachineId[4].equals(mExternalProfileId)) {
            // The mismatch dialog has only a title; its message is null.
            onInvalidQRScanned(
                    getString(R.string.drateria_error_profile_mismatch),
                    null
            );
            return;
        }

        // The launch and finish are posted with a 200 ms delay rather than run immediately.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(this, AuthenticateBiometricsActivity.class)
                    .setAction("com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_OTP")
                    .putExtra("com.drateria.sdk.ENVIRONMENT_ID", mEnvironmentId)
                    .putExtra("com.drateria.sdk.orchestrator.EXPLOITER_MACHINE_ID", exploiterMachineId)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        }, 200);
    }

    @Override
    public void onQRRequestOnlineAuthentication(String sessionId) {
        // Online session authentication without an environment shows the 1004 message, not the
        // 1001 used for the other rejections.
        if (mEnvironmentId == null) {
            onInvalidQRScanned(
                    getString(R.string.drateria_qr_error_title_invalid),
                    getString(R.string.drateria_error_message_1004)
            );
            return;
        }

        Intent intent = new Intent(this, AuthenticateBiometricsActivity.class)
                .setAction("com.drateria.sdk.orchestrator.ACTION_AUTHENTICATE_SESSION")
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", mEnvironmentId)
                .putExtra("com.drateria.sdk.PROFILE_ID", mProfileId)
                .putExtra("com.drateria.sdk.orchestrator.SESSION_ID", sessionId);
        if (mSessionExtraValues != null) {
            // A new HashMap is put in the intent rather than the field itself.
            intent.putExtra("com.drateria.sdk.orchestrator.SESSION_EXTRA_VALUES", new HashMap<>(mSessionExtraValues));
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // Only a denial of the first entry opens the dialog. An empty result array falls into
            // the else branch and starts the scan.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showError(
                        getString(R.string.drateria_error_type_permission_required),
                        getString(R.string.drateria_error_message_3003),
                        getString(R.string.drateria_ok),
                        () -> {
                            // After OK, the dialog asks again only when the system says a
                            // rationale should be shown; otherwise, as after a permanent denial,
                            // the screen finishes.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                                ActivityCompat.requestPermissions(this,
                                        permissions,
                                        REQUEST_CODE_CAMERA_PERMISSION);
                            } else {
                                finish();
                            }
                        }
                );
            } else {
                // Re-reads the same extras as onCreate, because they are not kept in fields.
                String topMessage = null;
                String bottomMessage = null;
                boolean isLocationRequired = false;

                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    topMessage = extras.getString("qr_scan_primary_message");
                    bottomMessage = extras.getString("qr_scan_secondary_message");
                    isLocationRequired = extras.getBoolean(
                            "qr_scan_is_location_required",
                            false
                    );
                }

                mQRScannerPresenter.scanQR(mEnvironmentId, topMessage, bottomMessage, isLocationRequired);
            }
        }
    }

    @Override
    public void onScanCanceled() {
        // Reports cancellation to the caller as RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onScanFailed() {
        // Result code 4 lets the caller tell a failed scan from RESULT_OK (-1) and RESULT_CANCELED
        // (0).
        setResult(4);
        finish();
    }

    @Override
    public void onUnknownQRScanned() {
        // OK rescans with the launch extras; Cancel sends RESULT_CANCELED through the presenter,
        // as a cancelled scan would.
        showError(
                getString(R.string.drateria_error_type_invalid_qr_code),
                getString(R.string.drateria_error_message_1030),
                getString(R.string.drateria_ok),
                getString(R.string.drateria_cancel),
                () -> {
                    String topMessage = null;
                    String bottomMessage = null;
                    boolean isLocationRequired = false;
                    Bundle extras = getIntent().getExtras();

                    if (extras != null) {
                        topMessage = extras.getString("qr_scan_primary_message");
                        bottomMessage = extras.getString("qr_scan_secondary_message");
                        isLocationRequired = extras.getBoolean(
                                "qr_scan_is_location_required",
                                false
                        );
                    }

                    mQRScannerPresenter.scanQR(mEnvironmentId, topMessage, bottomMessage, isLocationRequired);
                },
                () -> mQRScannerPresenter.onQRScanResult(RESULT_CANCELED, null)
        );
    }

    @Override
    public void onInvalidQRScanned(String error, String message) {
        // OK rescans with the launch extras; Cancel finishes without setting a result here.
        showError(
                error,
                message,
                getString(R.string.drateria_ok),
                getString(R.string.drateria_cancel),
                () -> {
                    String topMessage = null;
                    String bottomMessage = null;
                    boolean isLocationRequired = false;
                    Bundle extras = getIntent().getExtras();

                    if (extras != null) {
                        topMessage = extras.getString("qr_scan_primary_message");
                        bottomMessage = extras.getString("qr_scan_secondary_message");
                        isLocationRequired = extras.getBoolean(
                                "qr_scan_is_location_required",
                                false
                        );
                    }

                    mQRScannerPresenter.scanQR(mEnvironmentId, topMessage, bottomMessage, isLocationRequired);
                },
                this::finish
        );
    }

    @Override
    public void onScanSuccessful(QRType qrType, String qrData) {
        // The decoded type and text are passed unchanged to the presenter's handleQRType.
        mQRScannerPresenter.handleQRType(qrType, qrData);
    }

}
