package com.drateria.mobilesdk.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.request.DrateRiaRegisterRequest;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import java.util.ArrayList;

/**
 * Builds the pending intents of enrolment: pairing with an environment (from a pairing token, or
 * from a QR code the user scans), and registering a profile's authentication methods. Also removes
 * an account from the server and from this device.
 */
public class EnrollmentManager {

    private static final String PAIR_SERVER_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.PairServerActivity";
    private static final String QR_SCANNER_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.qrscanner.QRScannerActivity";
    private static final String REGISTER_AUTHENTICATORS_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity";

    private final Context mContext;
    private final EnvironmentPairingManager mEnvironmentPairingManager;
    private final ProfilesManager mProfilesManager;
    private final OtpAuthAccountService mOtpAuthAccountService;
    private final LocalizedErrorAdapter mLocalizedErrorAdapter;

    public EnrollmentManager(Context context, EnvironmentPairingManager environmentPairingManager,
                             ProfilesManager profilesManager, OtpAuthAccountService otpAuthAccountService,
                             LocalizedErrorAdapter localizedErrorAdapter) {
        mContext = context;
        mEnvironmentPairingManager = environmentPairingManager;
        mProfilesManager = profilesManager;
        mOtpAuthAccountService = otpAuthAccountService;
        mLocalizedErrorAdapter = localizedErrorAdapter;
    }

    /**
     * With a pairing token the pairing screen opens on it; without one the QR scanner opens to read
     * it. The user token and the biometric export options travel along in both cases.
     */
    public DrateRiaPendingIntent enroll(DrateRiaRegisterRequest registerRequest) {
        Intent intent;
        // Null and empty tokens both open the scanner.
        if (TextUtils.isEmpty(registerRequest.getPairingToken())) {
            // No action and the same screen as the scanner intent in AuthenticationManager, so
            // both share one PendingIntent and the latest call's extras win.
            intent = new Intent().setClassName(mContext, QR_SCANNER_ACTIVITY);
        } else {
            intent = new Intent().setClassName(mContext, PAIR_SERVER_ACTIVITY)
                    .putExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN", registerRequest.getPairingToken());
        }
        if (!TextUtils.isEmpty(registerRequest.getUserToken())) {
            intent.putExtra("com.drateria.sdk.orchestrator.USER_TOKEN", registerRequest.getUserToken());
        }
        // An empty list is still sent; only null skips it.
        if (registerRequest.getBiometricExportOptionsList() != null) {
            intent.putParcelableArrayListExtra("com.drateria.sdk.orchestrator.BIOMETRIC_EXPORT_OPTIONS",
                    new ArrayList<>(registerRequest.getBiometricExportOptionsList()));
        }
        return pendingIntent(intent);
    }

    /**
     * Opens the screen that registers the profile's authentication methods.
     */
    public DrateRiaPendingIntent activateProfile(DrateRiaProfile profile) {
        // Shares its PendingIntent with resetAuthenticationMethod (same screen, no action).
        // Whichever ran last decides whether the recover extra is present.
        return pendingIntent(registerAuthenticators(profile));
    }

    /**
     * Opens the screen that registers the authentication method again for the profile.
     */
    public void resetAuthenticationMethod(DrateRiaProfile profile, String authenticationMethod,
                                          Callback<DrateRiaPendingIntent> callback) {
        // The callback runs synchronously, on the caller's thread.
        callback.onSuccess(pendingIntent(registerAuthenticators(profile)
                .putExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME", authenticationMethod)));
    }

    /**
     * Removes this device from the account's environment on the server, then the environment from
     * this device. The account of the external OTP accounts has no server: all of them are removed
     * from this device.
     */
    public void remove(final DrateRiaAccount account, final Callback<Void> callback) {
        // Checked before the environment lookup. This account's OTP accounts are removed with no
        // server call.
        if (OtpAuthAccountService.EXTERNAL_ACCOUNT_ID.equals(account.getId())) {
            mOtpAuthAccountService.removeAllOtpAccounts().continueWith(task -> {
                if (task.isSuccessful()) {
                    // Account listeners include ProfilesManager, which then publishes the profiles
                    // again.
                    mEnvironmentPairingManager.notifyAccountsChanged(account.getId());
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(mLocalizedErrorAdapter.getLocalizedException(task.getException()));
                }
                return null;
            });
            return;
        }
        PairedEnvironmentProvider provider = mEnvironmentPairingManager.getPairedEnvironmentProvider(account.getId());
        if (provider == null) {
            callback.onFailure(mLocalizedErrorAdapter.getLocalizedException(
                    new DrateRiaException(EnvironmentPairingManager.ERROR_ENVIRONMENT_NOT_FOUND,
                            "No paired environment " + account.getId())));
            return;
        }
        // Server first: if removing the device fails, the environment stays paired on this device
        // and the failure is reported.
        provider.getAccountManager().removeDevice(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Reached only after the server accepted the removal. A failure here leaves the
                // device removed on the server but still paired on this device.
                mEnvironmentPairingManager.removeEnvironment(account.getId()).enqueue(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void removed) {
                        callback.onSuccess(removed);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onFailure(mLocalizedErrorAdapter.getLocalizedException(t));
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(mLocalizedErrorAdapter.getLocalizedException(t));
            }
        });
    }

    /**
     * A profile of no paired environment goes without an environment id, which the screen answers
     * with its error.
     */
    private Intent registerAuthenticators(DrateRiaProfile profile) {
        PairedEnvironmentProvider provider = mProfilesManager.getEnvironmentProvider(profile.getId());
        return new Intent().setClassName(mContext, REGISTER_AUTHENTICATORS_ACTIVITY)
                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", provider == null ? null : provider.getEnvironmentId())
                .putExtra("com.drateria.sdk.PROFILE_ID", profile.getId());
    }

    private DrateRiaPendingIntent pendingIntent(Intent intent) {
        // Same request code and flags as AuthenticationManager, so intents of the same screen and
        // action share a PendingIntent across both classes.
        return new DrateRiaPendingIntent(PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
