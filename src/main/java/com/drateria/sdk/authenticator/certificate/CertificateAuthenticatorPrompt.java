/*
 * Runs a certificate sign-in: authenticate shows the dialog, then starts the security key service
 * with the same cancellation signal, so dismissing the dialog cancels the service. The service
 * asks for input through JAAS callbacks; each is answered from the dialog by filling in the
 * callback and passing it back to the service's handler. Help and errors are shown on the dialog,
 * and errors and success are also passed to the caller's callback. A prompt can only be made
 * through PromptInfo.Builder, which fixes the activity, title and description.
 */
package com.drateria.sdk.authenticator.certificate;

import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import com.drateria.sdk.authenticator.certificate.securityKey.SecurityKeyCertificateAuthenticatorService;
import com.drateria.sdk.log.Timber;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Shows the certificate dialog over an activity and runs the security key service behind it: the
 * service's requests for a PIN or a certificate choice are answered from the dialog, its result
 * and errors go to the caller's callback.
 */
public class CertificateAuthenticatorPrompt {

    /**
     * Tag under which the dialog is added to the activity's fragment manager.
     */
    private static final String TAG_DIALOG = "com.drateria.sdk.authenticator.certificate.DIALOG";

    private final FragmentActivity mActivity;
    private final PromptInfo mPromptInfo;

    private CertificateAuthenticatorPrompt(FragmentActivity activity, PromptInfo promptInfo) {
        mActivity = activity;
        mPromptInfo = promptInfo;
    }

    public void authenticate(
            CertificateAuthenticatorRequestOptions requestOptions,
            CancellationSignal cancellationSignal,
            Executor executor,
            CertificateAuthenticator.AuthenticationCallback callback
    ) {
        Bundle args = new Bundle();
        args.putCharSequence("title", mPromptInfo.mTitle);
        final CertificateAuthenticatorDialog dialog = CertificateAuthenticatorDialog.newInstance(args);
        // The same signal goes to the service below, so cancelling the dialog is how the user
        // stops the service.
        dialog.setOnCancelListener(d -> cancellationSignal.cancel());
        // Shown before the service starts, so the dialog is already there when the first input
        // request arrives.
        dialog.show(mActivity.getSupportFragmentManager(), TAG_DIALOG);

        SecurityKeyCertificateAuthenticatorService.from(mActivity).authenticate(mActivity, cancellationSignal, requestOptions, executor,
                new SecurityKeyCertificateAuthenticatorService.AuthenticationCallback() {
                    @Override
                    public void onUserInputRequired(Callback input, CallbackHandler handler) {
                        if (input instanceof SecurityKeyCertificateAuthenticatorService.SecurityTokenPinCallback) {
                            SecurityKeyCertificateAuthenticatorService.SecurityTokenPinCallback pinCallback =
                                    (SecurityKeyCertificateAuthenticatorService.SecurityTokenPinCallback) input;
                            // The service's own prompt wins, then the prompt description, then an
                            // empty string; with no service prompt and description "Enter PIN" the
                            // dialog shows "Enter PIN".
                            String prompt = pinCallback.getPrompt() != null ? pinCallback.getPrompt()
                                    : mPromptInfo.mDescription != null ? mPromptInfo.mDescription.toString() : "";
                            dialog.showUserVerification(prompt, (d, which) -> {
                                // The PIN is read from the dialog when the user confirms and
                                // passed as a char array; the progress state is shown before the
                                // answer goes back.
                                pinCallback.setInputPin(dialog.getInputPin().toCharArray());
                                dialog.showProgress();
                                answer(handler, input);
                            });
                        } else if (input instanceof SecurityKeyCertificateAuthenticatorService.SecurityTokenCertificateChoiceCallback) {
                            SecurityKeyCertificateAuthenticatorService.SecurityTokenCertificateChoiceCallback choiceCallback =
                                    (SecurityKeyCertificateAuthenticatorService.SecurityTokenCertificateChoiceCallback) input;
                            dialog.showCertificateOptions(choiceCallback.getCertificates(), certificate -> {
                                // Only the chosen certificate's alias goes back to the service.
                                choiceCallback.setCertificateAlias(certificate.getAlias());
                                dialog.showProgress();
                                answer(handler, input);
                            });
                        } else if (input instanceof SecurityKeyCertificateAuthenticatorService.SecurityKeyEnableNfcCallbackHandler) {
                            // the handler ends the flow with error 1, on which the activity opens the NFC settings
                            dialog.showEnableNfc(((SecurityKeyCertificateAuthenticatorService.SecurityKeyEnableNfcCallbackHandler) input).getPrompt(),
                                    (d, which) -> answer(handler, input));
                        } else if (input instanceof SecurityKeyCertificateAuthenticatorService.SecurityKeyUsbPermissionCallbackHandler) {
                            // the handler reports error 5 and asks the system for the USB permission
                            answer(handler, input);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        // The help id is not used; only the text is shown.
                        dialog.showHelpMessage(helpString);
                    }

                    /**
                     * NFC settings (1) and USB permission (5) take the activity elsewhere, and it
                     * prompts again on return; any other error stays on the dialog until the user
                     * cancels, unless the activity ends.
                     */
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // For these two the dialog is dismissed with state loss allowed, since the
                        // activity may already have saved its state by then; the caller's callback
                        // is told in every case.
                        if (errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_HW_UNAVAILABLE
                                || errMsgId == CertificateAuthenticator.CERTIFICATE_ERROR_UNABLE_TO_PROCESS) {
                            dialog.dismissAllowingStateLoss();
                        } else {
                            dialog.showErrorMessage(errString);
                        }
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationSuccessful(CertificateAuthenticator.AuthenticationResult result) {
                        // The dialog shows success and is not dismissed here; the caller gets the
                        // result right after.
                        dialog.showAuthenticationSuccessful();
                        callback.onAuthenticationSuccessful(result);
                    }
                });
    }

    /**
     * Wraps the input in a one-element array for the handler; a handler failure is only logged, so
     * the caller's callback hears nothing of it.
     */
    private static void answer(CallbackHandler handler, Callback input) {
        try {
            handler.handle(new Callback[]{input});
        } catch (IOException | UnsupportedCallbackException e) {
            Timber.e(e, "The security key service did not take the answer");
        }
    }

    /**
     * Immutable holder of the dialog text; either field may be null.
     */
    public static final class PromptInfo {

        private final CharSequence mTitle;
        private final CharSequence mDescription;

        private PromptInfo(CharSequence title, CharSequence description) {
            mTitle = title;
            mDescription = description;
        }

        /**
         * Fields left unset stay null; build can be called more than once, each time giving a new
         * prompt over the same activity.
         */
        public static final class Builder {

            private final FragmentActivity mActivity;
            private CharSequence mTitle;
            private CharSequence mDescription;

            public Builder(FragmentActivity activity) {
                mActivity = activity;
            }

            public Builder setTitle(CharSequence title) {
                mTitle = title;
                return this;
            }

            public Builder setDescription(CharSequence description) {
                mDescription = description;
                return this;
            }

            public CertificateAuthenticatorPrompt build() {
                return new CertificateAuthenticatorPrompt(mActivity, new PromptInfo(mTitle, mDescription));
            }
        }
    }
}
