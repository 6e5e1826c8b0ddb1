package com.drateria.mobilesdk.view.ui.screen;

import android.os.Bundle;

import com.drateria.mobilesdk.presenter.impl.AuthenticateBiometricsPresenter;
import com.drateria.mobilesdk.view.ui.IProgressView;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.EnrollMethodChallenge;

import java.util.List;

/**
 * The authentication screen as its presenter drives it: the dialogs the user answers, the
 * authenticators it launches and the result it hands back to its caller.
 */
public interface IAuthenticateBiometricsActionView extends IProgressView {

    /**
     * The user's answer to the transaction text reaches callback.
     */
    void showTransactionDialog(String transactionText, OnDialogListener callback);

    /**
     * The user accepts or declines through callback. Accepting with a picked code passes that code
     * to onAccepted.
     */
    void showAuthenticationContextDialog(String userName,
                                         long duration,
                                         List<AuthenticateBiometricsPresenter.AuthenticationContextItem> contextItemList,
                                         VeridiumBopsLocation exploiterContext,
                                         List<String> upButtonsSuggestions,
                                         String delegateMessage,
                                         OnDialogListener callback);

    /**
     * Offers the user a choice among these challenges.
     */
    void showAuthenticationMethods(List<AuthenticationChallenge> authenticationChallenges);

    /**
     * Launches the authenticator; its result comes back to the presenter.
     */
    void authenticate(String authenticatorName, Bundle options);

    void updateAuthenticator(EnrollMethodChallenge challenge);

    /**
     * Hands the successful result back to the screen's caller.
     */
    void completeAuthentication(DrateRiaAuthenticationResponse response);

    /**
     * Hands the failure back to the screen's caller.
     */
    void completeAuthenticationWithError(DrateRiaAuthenticationErrorResponse errorResponse);

    interface OnDialogListener {
        /**
         * @param selected the code the user picked, or null when only accepted
         */
        void onAccepted(String selected);

        void onDeclined();
    }
}
