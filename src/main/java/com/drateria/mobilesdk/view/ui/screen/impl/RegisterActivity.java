/*
 * The registration screen of one paired environment. onCreate builds a RegisterPresenter from that
 * environment's managers, asks it to render the registration form, and binds the button to either
 * a registration or a method reset. The presenter answers through the IRegisterView callbacks: a
 * rendered form enables the button, a registered profile starts RegisterAuthenticatorsActivity for
 * a result, and a failure or a cancel finishes this screen. The authenticators screen's result is
 * passed on to this screen's caller unchanged.
 */
package com.drateria.mobilesdk.view.ui.screen.impl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.presenter.impl.RegisterPresenter;
import com.drateria.mobilesdk.view.ui.screen.IRegisterView;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.internal.DrateRiaSDKContextProvider;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import java.util.List;
import java.util.Map;

/**
 * The registration screen of a paired environment: shows the server's registration form and
 * registers a profile with the login data (the user token, else the pairing token's), then opens
 * the registration of the profile's authenticators and answers the caller with its result. Started
 * with a profile id and an authentication method, it resets that method of the profile instead.
 * Back cancels the registration.
 */
public class RegisterActivity extends ProgressActivity implements IRegisterView {

    /**
     * Started through setClassName with this name rather than through a class reference.
     */
    private static final String REGISTER_AUTHENTICATORS_ACTIVITY = "com.drateria.mobilesdk.view.ui.screen.impl.RegisterAuthenticatorsActivity";
    /**
     * Matched in onActivityResult; results with other codes are not forwarded.
     */
    private static final int REQUEST_REGISTER_AUTHENTICATORS = 1;

    private RegisterPresenter mPresenter;
    private String mEnvironmentId;
    private ViewGroup mFormContainer;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mFormContainer = findViewById(R.id.ll_register_form);
        mRegisterButton = findViewById(R.id.btn_register);

        // Put here by PairServerActivity; used both for the provider lookup and as an extra for
        // the authenticators screen.
        mEnvironmentId = getIntent().getStringExtra("com.drateria.sdk.ENVIRONMENT_ID");
        DrateRiaSDKContextProvider sdkProvider = VeridiumMobileSDK.getInstance().getSDKProvider();
        PairedEnvironmentProvider provider = sdkProvider.getEnvironmentPairingManager().getPairedEnvironmentProvider(mEnvironmentId);
        mPresenter = new RegisterPresenter(provider.getRegistrationManager(), provider.getAccountModel(),
                sdkProvider.getPushNotificationManager(), sdkProvider.getLocalizedErrorAdapter(),
                provider.getAccountManager(), provider.getEnvironmentStorage());
        mPresenter.setView(this);

        String userToken = getIntent().getStringExtra("com.drateria.sdk.orchestrator.USER_TOKEN");
        // A missing or empty user token falls back to the loginData of the stored pairing token.
        final String loginData = !TextUtils.isEmpty(userToken)
                ? userToken : provider.getEnvironmentStorage().getPairingToken().loginData;
        final String profileId = getIntent().getStringExtra("com.drateria.sdk.PROFILE_ID");
        final String authenticationMethod = getIntent().getStringExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME");
        // A reset goes in the registration mode the form is rendered for, as a registration does.
        List<Map<String, Object>> registrationModes = provider.getAccountModel().getCurrentRegistrationModes();
        // The first registration mode's "identifier", or null when the account model has no modes;
        // the value is cast to String.
        final String clientIntegrationId = registrationModes == null || registrationModes.isEmpty()
                ? null : (String) registrationModes.get(0).get("identifier");

        mRegisterButton.setOnClickListener(view -> {
            // A reset needs both extras; if either one is missing, the button makes a normal
            // registration.
            if (profileId != null && authenticationMethod != null) {
                mPresenter.resetAuthenticationMethod(profileId, clientIntegrationId, authenticationMethod);
            } else {
                mPresenter.register(loginData);
            }
        });
        // The button is enabled in onDynamicFormRendered, which the presenter calls once the form
        // is rendered.
        mPresenter.showDynamicRegistrationForm(loginData);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the screen closes only when the presenter reports
        // back through onRegisterCanceled or onRegisterFailed.
        mPresenter.cancelRegistration();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER_AUTHENTICATORS) {
            // The code and the data go through unchanged, so a RESULT_CANCELED or a DRATERIA_ERROR
            // from the authenticators screen reaches this screen's caller as it was sent.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onRegisterFailed(DrateRiaErrorResponse errorResponse) {
        runOnUiThread(() -> {
            // Failure still uses RESULT_OK; the caller tells it apart from success by the
            // DRATERIA_ERROR extra.
            setResult(RESULT_OK, new Intent().putExtra("com.drateria.orchestrator.DRATERIA_ERROR", errorResponse));
            finish();
        });
    }

    @Override
    public void onRegisterCanceled() {
        runOnUiThread(() -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void navigateToAdditionalRegistrationSteps(AuthenticatorProfile profile, String authenticationMethod) {
        // The profile's enrolment tracker id is passed on, and the authenticators screen uses it
        // before the one stored with the profile.
        Intent intent = new Intent().setClassName(this, REGISTER_AUTHENTICATORS_ACTIVITY)
                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", mEnvironmentId)
                .putExtra("com.drateria.sdk.PROFILE_ID", profile.getId())
                .putExtra("com.drateria.sdk.orchestrator.ENROLLMENT_TRACKER_ID", profile.getEnrolmentTrackerId());
        // Only given for a reset, so the authenticators screen registers only this method and not
        // every method the enrolment asks for.
        if (authenticationMethod != null) {
            intent.putExtra("com.drateria.sdk.orchestrator.RECOVER_AUTHENTICATOR_NAME", authenticationMethod);
        }
        // The presenter may call this from another thread, so the start is posted to the UI
        // thread.
        runOnUiThread(() -> startActivityForResult(intent, REQUEST_REGISTER_AUTHENTICATORS));
    }

    @Override
    public void onDynamicFormRendered(String formContent, String styles) {
        // formContent becomes the title only when it is not empty.
        if (!TextUtils.isEmpty(formContent)) {
            setTitle(formContent);
        }
        // This changes a view directly with no runOnUiThread, so unlike the other callbacks it
        // must be called on the UI thread.
        mRegisterButton.setEnabled(true);
    }

    @Override
    public ViewGroup getViewContainer() {
        // The presenter renders the form's views into this container.
        return mFormContainer;
    }
}
