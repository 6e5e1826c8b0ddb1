package com.drateria.mobilesdk.view.ui.screen;

import android.view.ViewGroup;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.view.ui.IProgressView;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;

/**
 * The registration screen that RegisterPresenter drives.
 */
public interface IRegisterView extends IProgressView {

    /**
     * Ends the registration with errorResponse for the caller.
     */
    void onRegisterFailed(DrateRiaErrorResponse errorResponse);

    void onRegisterCanceled();

    /**
     * @param authenticationMethod the method to register again, or null for a new profile
     */
    void navigateToAdditionalRegistrationSteps(AuthenticatorProfile profile, String authenticationMethod);

    /**
     * Called once the registration form is in place. formContent may be empty.
     */
    void onDynamicFormRendered(String formContent, String styles);

    /**
     * @return the container the registration form is rendered into
     */
    ViewGroup getViewContainer();
}
