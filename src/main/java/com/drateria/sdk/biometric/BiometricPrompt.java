/*
 * Runs a fingerprint prompt through one of three back ends and reports the outcome to a
 * PlatformBiometricAuthenticator.AuthenticationCallback through a caller-supplied executor.
 * PromptInfo, filled by its Builder, keeps the title, subtitle, description, negative text and
 * confirmation flag in a Bundle. That Bundle feeds both the platform prompt and FingerprintDialog.
 * authenticate uses the platform BiometricPrompt on API 28 and up, unless a crypto object is given
 * and Utils says this model should use fingerprint for crypto; otherwise it uses
 * FingerprintManager with an optional FingerprintDialog. A third path drives Samsung Pass through
 * the same dialog and restarts identification after non-final results, while wrapper methods adapt
 * each back end's callbacks to the caller's single callback type.
 */
package com.drateria.sdk.biometric;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.drateria.sdk.core.biometric.CryptoObject;
import com.drateria.sdk.integrations.fingerprint.R;
import com.drateria.sdk.log.Timber;

import java.util.concurrent.Executor;

/**
 * Shows a fingerprint authentication prompt to the user, using the platform biometric prompt,
 * the fingerprint manager with a {@link FingerprintDialog}, or the Samsung Pass SDK.
 */
public class BiometricPrompt implements BiometricConstants {

    /**
     * These keys are shared with FingerprintDialog, which reads the same entries from its fragment
     * arguments, so renaming one changes what both the platform prompt and the dialog show.
     */
    static final String KEY_DESCRIPTION = "description";
    static final String KEY_NEGATIVE_TEXT = "negative_text";
    static final String KEY_REQUIRE_CONFIRMATION = "require_confirmation";
    /**
     * Bundle keys used for the contents of the authentication dialog.
     */
    static final String KEY_SUBTITLE = "subtitle";
    static final String KEY_TITLE = "title";
    /**
     * Looked up once in the constructor and used only by the FingerprintManager overload of
     * authenticateInternal.
     */
    private final FingerprintManager mFingerprintManager;
    private final PromptInfo mPromptInfo;
    /**
     * Samsung Pass handle for the SpassFingerprint path; while it is null that path reports error
     * code 12 with the hardware-not-present message and starts nothing.
     */
    private SpassFingerprint mSpassFingerprint;
    /**
     * Package-visible so HardwareNotAvailableRunnable can resolve message strings; it also builds
     * the platform prompt and serves as the dialog host when no Activity was given and the context
     * itself is an Activity.
     */
    final Context mContext;
    BiometricPrompt(Context context, PromptInfo promptInfo) {
        this.mContext = context;
        this.mPromptInfo = promptInfo;
        mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * PromptInfo holds the contents of the prompt used to authenticate a user with their
     * biometric credential.
     */
    public static class PromptInfo {

        /**
         * Optional dialog host; when null, the dialog paths fall back to the context if it is an
         * Activity and show no dialog otherwise.
         */
        private Activity mActivity;
        /**
         * The Builder's own Bundle, passed on as FingerprintDialog's arguments, so both UIs read
         * identical values.
         */
        private Bundle mBundle;

        PromptInfo(Activity activity, Bundle bundle) {
            this.mActivity = activity;
            this.mBundle = bundle;
        }

        Activity getActivity() {
            return mActivity;
        }

        Bundle getBundle() {
            return mBundle;
        }

        /**
         * Gets the description that will be shown on the system UI (if the platform allows), or {@code null} if
         * no description will be shown.
         */
        public CharSequence getDescription() {
            return mBundle.getCharSequence(KEY_DESCRIPTION);
        }

        /**
         * Gets the text that will be used as the label to the cancel button on the dialog.
         */
        public CharSequence getNegativeButtonText() {
            return mBundle.getCharSequence(KEY_NEGATIVE_TEXT);
        }

        /**
         * Gets the subtitle that will be shown on the system UI, or {@code null} if no subtitle
         * will be shown.
         */
        public CharSequence getSubtitle() {
            return mBundle.getCharSequence(KEY_SUBTITLE);
        }

        /**
         * Gets the title that will be shown on the system UI.
         */
        public CharSequence getTitle() {
            return mBundle.getCharSequence(KEY_TITLE);
        }

        /**
         * Returns whether explicit user confirmation is required, in which case implicit modalities such
         * as runtime face detection are not used.
         *
         */
        public boolean isConfirmationRequired() {
            // A missing key reads as false, which gives the documented default when
            // setConfirmationRequired was never called.
            return mBundle.getBoolean(KEY_REQUIRE_CONFIRMATION, false);
        }

        /**
         * Builder class for {@link PromptInfo} objects.
         */
        public static class Builder {
            private final Bundle mBundle;
            private Activity mActivity = null;

            /**
             * Creates an empty builder for {@link PromptInfo}.
             */
            Builder() {
                // The no-argument constructor leaves the activity null, so prompts built this way
                // show a FingerprintDialog only when the prompt's context is an Activity.
                mBundle = new Bundle();
            }

            public Builder(Activity activity) {
                this();
                this.mActivity = activity;
            }

            /**
             * Creates a {@link PromptInfo}.
             *
             * @return an instance of {@link PromptInfo}.
             */
            public PromptInfo build() {
                // The title is checked before the negative text, so when both are missing the
                // exception names the title; an empty string fails the same way as null because
                // TextUtils.isEmpty covers both.
                CharSequence title = mBundle.getCharSequence(KEY_TITLE);
                CharSequence negative = mBundle.getCharSequence(KEY_NEGATIVE_TEXT);
                if (TextUtils.isEmpty(title)) {
                    throw new IllegalArgumentException("Title must be set and non-empty");
                } else if (TextUtils.isEmpty(negative)) {
                    throw new IllegalArgumentException("Negative text must be set and non-empty");
                }

                // The Builder's Bundle is handed over, not copied, so setter calls made on the
                // same Builder after build also change the returned PromptInfo.
                return new PromptInfo(mActivity, mBundle);
            }

            /**
             * Sets whether the user is required to confirm the operation after a biometric is
             * authenticated.
             *
             * @param requireConfirmation {@code true} to require user confirmation or {@code false} for implicit
             *                            confirmation. Defaults to {@code false} if unspecified.
             */
            public Builder setConfirmationRequired(boolean requireConfirmation) {
                mBundle.putBoolean(KEY_REQUIRE_CONFIRMATION, requireConfirmation);
                return this;
            }

            /**
             * Sets the optional description that will be shown in the system UI to hint the user what
             * they are authenticating for.
             *
             * @param description the optional description
             */
            public Builder setDescription(CharSequence description) {
                // Passing null stores a null entry; getDescription then returns null and the
                // platform prompt skips setDescription.
                mBundle.putCharSequence(KEY_DESCRIPTION, description);
                return this;
            }

            /**
             * Sets the text that will be used as the label to the cancel button on the dialog.
             * It must be set and non-empty before {@link #build()} is called.
             *
             * @param text the text of the cancel button
             */
            public Builder setNegativeButtonText(CharSequence text) {
                mBundle.putCharSequence(KEY_NEGATIVE_TEXT, text);
                return this;
            }

            /**
             * Sets the optional subtitle that will be shown on the system UI.
             *
             * @param subtitle the optional subtitle
             */
            public Builder setSubtitle(CharSequence subtitle) {
                mBundle.putCharSequence(KEY_SUBTITLE, subtitle);
                return this;
            }

            /**
             * Sets the title that will be shown in the system UI.
             *
             */
            public Builder setTitle(CharSequence title) {
                mBundle.putCharSequence(KEY_TITLE, title);
                return this;
            }
        }
    }

    /**
     * Builds a fresh platform prompt on each call and chooses the authenticate overload by whether
     * a crypto object was wrapped; the same executor serves the prompt callbacks and the negative
     * button.
     */
    @SuppressLint("MissingPermission")
    private void authenticateInternal(
            final android.hardware.biometrics.BiometricPrompt.CryptoObject crypto,
            final CancellationSignal cancel,
            final Executor executor,
            final android.hardware.biometrics.BiometricPrompt.AuthenticationCallback callback) {
        android.hardware.biometrics.BiometricPrompt biometricPrompt = buildBiometricPrompt(executor, callback);
        if (crypto == null) {
            biometricPrompt.authenticate(cancel, executor, callback);
        } else {
            biometricPrompt.authenticate(crypto, cancel, executor, callback);
        }
    }

    /**
     * The title and negative text are always set, and PromptInfo.Builder.build rejects either one
     * being empty; the subtitle and description are added only when present.
     */
    private android.hardware.biometrics.BiometricPrompt buildBiometricPrompt(
            final Executor executor,
            final android.hardware.biometrics.BiometricPrompt.AuthenticationCallback authenticationCallback) {
        android.hardware.biometrics.BiometricPrompt.Builder builder =
                new android.hardware.biometrics.BiometricPrompt.Builder(mContext)
                        .setTitle(mPromptInfo.getTitle())
                        .setNegativeButton(mPromptInfo.getNegativeButtonText(), executor, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Tapping the negative button reports error code 10 with
                                        // the canceled message to the caller's callback, posted
                                        // through the executor.
                                        authenticationCallback.onAuthenticationError(10, mContext.getString(R.string.drateria_fingerprint_error_canceled));
                                    }
                                });
                            }
                        });
        // The confirmation and device-credential setters run only on API 29 (Q) and up, and device
        // credential is always turned off, so the negative button stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConfirmationRequiredSetter.applyConfirmationRequired(builder, mPromptInfo.isConfirmationRequired());
            DeviceCredentialSetter.applyDeviceCredentialAllowed(builder, false);
        }
        CharSequence description = mPromptInfo.getDescription();
        CharSequence subtitle = mPromptInfo.getSubtitle();
        if (subtitle != null) {
            builder.setSubtitle(subtitle);
        }
        if (description != null) {
            builder.setDescription(description);
        }
        return builder.build();
    }

    /**
     * Runs one Samsung Pass identify round and maps its finished status to the caller's callback.
     * Any earlier identify is cancelled first, with a failure only logged, so each recursive retry
     * starts from a stopped state.
     */
    private void samsungPlatformIdentify(SpassFingerprint spassFingerprint, FingerprintDialog fingerprintDialog, final CryptoObject cryptoObject, final Executor executor, final PlatformBiometricAuthenticator.AuthenticationCallback callback) {
        try {
            spassFingerprint.cancelIdentify();
        } catch (Throwable e) {
            Timber.w(e, "Failed to cancel");
        }
        try {
            spassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {
                @Override
                public void onFinished(final int eventStatus) {
                    // Statuses 0 and 100 both count as success; the result carries the crypto
                    // object passed in, unchanged.
                    if (eventStatus == 0 || eventStatus == 100) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAuthenticationSucceeded(new PlatformBiometricAuthenticator.AuthenticationResult(cryptoObject));
                            }
                        });
                    } else if (eventStatus == 16) {
                        // Status 16 shows the not-recognized message, reports
                        // onAuthenticationFailed and then recurses to start a new round, so the
                        // session continues until a status that does not retry, or a cancel,
                        // arrives.
                        String error = mContext.getString(R.string.drateria_fingerprint_not_recognized);
                        if (fingerprintDialog != null) {
                            fingerprintDialog.setErrorMessage(error);
                        }
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAuthenticationFailed();
                            }
                        });
                        // retry
                        samsungPlatformIdentify(spassFingerprint, fingerprintDialog, cryptoObject, executor, callback);

                    } else if (eventStatus == 12 || eventStatus == 7) {
                        // Statuses 12 and 7 show the insufficient-acquisition text, report it as
                        // help code 2 and then restart identification, just as status 16 does.
                        final String error = mContext.getString(R.string.drateria_fingerprint_acquired_insufficient);
                        if (fingerprintDialog != null) {
                            fingerprintDialog.setErrorMessage(error);
                        }
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAuthenticationHelp(2, error);
                            }
                        });
                        // retry
                        samsungPlatformIdentify(spassFingerprint, fingerprintDialog, cryptoObject, executor, callback);
                    } else if (eventStatus == 4) {
                        // Status 4 ends the session with error code 3 and the timeout message; no
                        // retry follows.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAuthenticationError(3, mContext.getString(R.string.drateria_fingerprint_error_timeout));
                            }
                        });
                    } else if (eventStatus != 8) {
                        // Any other status reports error code 1 with the hardware-not-available
                        // message, except 8, which produces no callback and no retry.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAuthenticationError(1, mContext.getString(R.string.drateria_fingerprint_error_hw_not_available));
                            }
                        });
                    }
                }

                @Override
                public void onReady() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onCompleted() {

                }
            });
        } catch (final Throwable t) {
            // If startIdentify throws, the caller gets error code 7 with the lockout message
            // through the executor; the throwable itself is only logged.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Timber.d(t, "Spass is lockout");
                    callback.onAuthenticationError(7, mContext.getString(R.string.drateria_fingerprint_error_lockout));
                }
            });
        }

    }

    /**
     * Chooses the back end and converts the shared CryptoObject to the type that back end expects;
     * only the platform path needs the callback adapted, because the FingerprintManager overload
     * wraps it itself.
     */
    @SuppressLint("MissingPermission")
    void authenticate(
            final CryptoObject crypto,
            final CancellationSignal cancel,
            final Executor executor,
            final PlatformBiometricAuthenticator.AuthenticationCallback callback) {
        // Example: on API 30 with crypto null, the platform prompt is used. On API 30 with a
        // crypto object and shouldUseFingerprintForCrypto true for this model, or on any API below
        // 28, the FingerprintManager path is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (crypto == null || !Utils.shouldUseFingerprintForCrypto(mContext, Build.MODEL))) {
            final android.hardware.biometrics.BiometricPrompt.CryptoObject wrappedCrypto =
                    crypto != null ? crypto.wrapToBiometricPrompt() : null;
            authenticateInternal(wrappedCrypto, cancel, executor, wrapBiometricPrompt(callback));

        } else {
            final FingerprintManager.CryptoObject wrappedCrypto =
                    crypto != null ? crypto.wrapToFingerprintManager() : null;
            authenticateInternal(wrappedCrypto, cancel, executor, callback);
        }
    }

    @SuppressLint("MissingPermission")
    private void authenticateInternal(
            final FingerprintManager.CryptoObject crypto,
            final CancellationSignal cancel,
            final Executor executor,
            final PlatformBiometricAuthenticator.AuthenticationCallback callback) {
        FingerprintDialog fingerprintDialog = null;
        // For models that Utils marks to hide the dialog instantly, no dialog is created at all;
        // otherwise one appears only if a host Activity is found, so fingerprintDialog may stay
        // null and every later use checks for that.
        if (!Utils.shouldAlwaysHideFingerprintDialogInstantly(mContext, Build.MODEL)) {
            // Use a fragment to actually show the fingerprint icon and information.
            Activity fpDialogActivity = mPromptInfo.getActivity();
            // An Activity set in PromptInfo takes priority; the context is used only if it is
            // itself an Activity.
            if (fpDialogActivity == null && mContext instanceof Activity) {
                fpDialogActivity = (Activity) mContext;
            }
            if (fpDialogActivity != null) {
                fingerprintDialog = FingerprintDialog.newInstance(mPromptInfo.getBundle());
                fingerprintDialog.show(fpDialogActivity.getFragmentManager().beginTransaction(), null);
                // Cancelling the dialog, for example with its negative button, cancels the shared
                // CancellationSignal, which also ends the FingerprintManager request started
                // below.
                fingerprintDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel.cancel();
                    }
                });
            }

        }
        // Final copy so the callback wrapper created next can capture the possibly-null dialog.
        final FingerprintDialog mFingerprintDialog = fingerprintDialog;

        FingerprintManager.AuthenticationCallback fingerprintCallback = wrapFingerprintManager(callback, mFingerprintDialog, executor);

        // Flags are 0 and no handler is given; wrapFingerprintManager re-posts every event through
        // the caller's executor.
        mFingerprintManager.authenticate(crypto,
                cancel,
                /* flags */ 0,
                fingerprintCallback,
                null /* handler */);
    }

    /**
     * Samsung Pass path: fails early with codes 12 or 11 when the SDK handle is missing or no
     * finger is enrolled. It then shows the dialog when a host Activity exists, links
     * cancellation, and starts the first identify round.
     */
    private void authenticateInternal(
            final CryptoObject crypto,
            final CancellationSignal cancel,
            final Executor executor,
            final PlatformBiometricAuthenticator.AuthenticationCallback callback) {

        if (mSpassFingerprint == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthenticationError(12, mContext.getString(R.string.drateria_fingerprint_error_hw_not_present));
                }
            });
            return;
        }
        // Check for any registered fingerprints
        if (!mSpassFingerprint.hasRegisteredFinger()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthenticationError(11, mContext.getString(R.string.drateria_fingerprint_error_no_fingerprints));
                }
            });
            return;

        }
        // Use a fragment to actually show the fingerprint icon and information.
        Activity fpDialogActivity = mPromptInfo.getActivity();
        if (fpDialogActivity == null && mContext instanceof Activity) {
            fpDialogActivity = (Activity) mContext;
        }

        final FingerprintDialog fingerprintDialog;
        if (fpDialogActivity != null) {
            // Unlike the FingerprintManager path, there is no per-model check here, so a dialog
            // appears whenever a host Activity is found.
            fingerprintDialog = FingerprintDialog.newInstance(mPromptInfo.getBundle());
            fingerprintDialog.show(fpDialogActivity.getFragmentManager().beginTransaction(), null);
            fingerprintDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel.cancel();
                }
            });
        } else {
            fingerprintDialog = null;
        }
        final FingerprintDialog mFingerprintDialog = fingerprintDialog;
        // Cancelling the signal, either from the caller or from the dialog's cancel listener,
        // dismisses the dialog, stops identification and reports code 10 with the canceled
        // message. A throwable at any step ends the handler silently and skips the remaining
        // steps.
        cancel.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                try {
                    if (mFingerprintDialog != null) {
                        mFingerprintDialog.dismissAllowingStateLoss();
                    }
                    mSpassFingerprint.cancelIdentify();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAuthenticationError(10, mContext.getString(R.string.drateria_fingerprint_error_canceled));
                        }
                    });
                } catch (Throwable e) {
                }
            }
        });
        // The dialog may be null here; the status handlers check it before showing a message.
        samsungPlatformIdentify(mSpassFingerprint, fingerprintDialog, crypto, executor, callback);
    }

    /**
     * Forwards each platform event one-to-one on the thread where it arrives, since the platform
     * prompt already runs callbacks on the executor given to authenticate. Success converts the
     * returned crypto object back with CryptoObject.from.
     */
    private static android.hardware.biometrics.BiometricPrompt.AuthenticationCallback wrapBiometricPrompt(
            final PlatformBiometricAuthenticator.AuthenticationCallback authenticationCallback) {
        return new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                    final android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                final CryptoObject crypto = CryptoObject.from(result.getCryptoObject());
                authenticationCallback.onAuthenticationSucceeded(new PlatformBiometricAuthenticator.AuthenticationResult(crypto));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                authenticationCallback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                authenticationCallback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                authenticationCallback.onAuthenticationHelp(helpCode, helpString);
            }
        };
    }

    /**
     * Unlike the platform wrapper, each event here first updates the optional FingerprintDialog on
     * the framework's callback thread, then re-posts the caller's callback through the executor.
     */
    private static FingerprintManager.AuthenticationCallback wrapFingerprintManager(final PlatformBiometricAuthenticator.AuthenticationCallback callback, final FingerprintDialog fingerprintDialog, final Executor executor) {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, final CharSequence errString) {
                switch (errMsgId) {
                    case 1:
                        errMsgId = 1;
                        break;
                    case 2:
                        errMsgId = 2;
                        break;
                    case 3:
                        errMsgId = 3;
                        break;
                    case 4:
                        errMsgId = 4;
                        break;
                    case 5:
                        errMsgId = 5;
                        break;
                    case 7:
                        errMsgId = 7;
                        break;
                    case 8:
                        errMsgId = 8;
                        break;
                    case 9:
                        errMsgId = 9;
                        break;
                    case 10:
                        errMsgId = 10;
                        break;
                    case 11:
                        errMsgId = 11;
                        break;
                    case 12:
                        errMsgId = 12;
                        break;
                }
                // Dismiss the fingerprint dialog if it is still shown.
                if (fingerprintDialog != null && fingerprintDialog.isAdded()
                        && fingerprintDialog.isResumed()) {
                    // Only a dialog that is attached and resumed is dismissed here; in any other
                    // state it is left alone and only the callback fires.
                    fingerprintDialog.dismissAllowingStateLoss();
                }
                // Copied to a final local so the posted Runnable can capture the code, because
                // errMsgId is a reassigned parameter.
                final int resultErrorCode = errMsgId;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationError(resultErrorCode, errString);
                    }
                });
            }

            @Override
            public void onAuthenticationFailed() {
                if (fingerprintDialog != null) {
                    // A non-match leaves the dialog open and only switches it to the error color
                    // with the not-recognized text.
                    fingerprintDialog.setErrorMessage(R.string.drateria_fingerprint_not_recognized);
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationFailed();
                    }
                });
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
                switch (helpMsgId) {
                    case 0:
                        helpMsgId = 0;
                        break;
                    case 1:
                        helpMsgId = 1;
                        break;
                    case 2:
                        helpMsgId = 2;
                        break;
                    case 3:
                        helpMsgId = 3;
                        break;
                    case 4:
                        helpMsgId = 4;
                        break;
                    case 5:
                        helpMsgId = 5;
                        break;
                }
                // Display the error message
                if (fingerprintDialog != null) {
                    fingerprintDialog.setErrorMessage(helpString);
                }
                // Final copy of the reassigned parameter so the Runnable can capture it.
                final int resultHelpCode = helpMsgId;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationHelp(resultHelpCode, helpString);
                    }
                });
            }

            @Override
            public void onAuthenticationSucceeded(
                    final FingerprintManager.AuthenticationResult result) {
                if (fingerprintDialog != null) {
                    // Success closes the dialog before posting; CryptoObject.from converts the
                    // framework crypto object back for the result.
                    fingerprintDialog.dismiss();
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationSucceeded(new PlatformBiometricAuthenticator.AuthenticationResult(CryptoObject.from(result.getCryptoObject())));
                    }
                });
            }
        };
    }

}
