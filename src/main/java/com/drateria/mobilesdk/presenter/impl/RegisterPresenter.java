/*
 * Drives a registration screen by building a dynamic form renderer from the account model's
 * current registration modes and login options, then submitting either the form data or a device
 * id with the push registration id through RegistrationManager. On success, the view navigates to
 * the additional registration steps. On failure, handleFailedRegistration localizes the error and
 * either shows an integration error dialog or cancels registration and then reports the failure.
 * Cancelling removes the device only when the account model has no authenticator profiles.
 * register(String) and resetAuthenticationMethod read mUiRenderer without a null check, so
 * showDynamicRegistrationForm has to run before them.
 */
package com.drateria.mobilesdk.presenter.impl;

import android.os.Handler;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.managers.PushNotificationManager;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.mobilesdk.presenter.BaseAbstractPresenter;
import com.drateria.mobilesdk.view.ui.screen.IRegisterView;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.defaults.veridiumiddefaultui.OnRenderListener;
import com.drateria.sdk.defaults.veridiumiddefaultui.VeridiumIDUIRenderer;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.account.AccountManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.registration.RegistrationManager;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.util.Strings;

import java.util.List;
import java.util.Map;

public class RegisterPresenter extends BaseAbstractPresenter<IRegisterView> {

    private final RegistrationManager mRegistrationManager;
    private final IAccountModel mAccountModel;
    private final PushNotificationManager mPushNotificationManager;
    private final LocalizedErrorAdapter mLocalizedErrorAdapter;
    private final AccountManager mAccountManager;
    private final EnvironmentStorage mEnvironmentStorage;

    /**
     * Holds the renderer created by showDynamicRegistrationForm and stays null until that method
     * runs; the failure handlers check it for null before choosing a branch.
     */
    private VeridiumIDUIRenderer mUiRenderer;

    public RegisterPresenter(RegistrationManager registrationManager,
                             IAccountModel accountModel,
                             PushNotificationManager pushNotificationManager,
                             LocalizedErrorAdapter localizedErrorAdapter,
                             AccountManager accountManager,
                             EnvironmentStorage environmentStorage) {
        mRegistrationManager = registrationManager;
        mAccountModel = accountModel;
        mPushNotificationManager = pushNotificationManager;
        mLocalizedErrorAdapter = localizedErrorAdapter;
        mAccountManager = accountManager;
        mEnvironmentStorage = environmentStorage;
    }

    /**
     * Turns a failed register or registerDevice task into user feedback, deciding between an
     * in-place error dialog and cancelling the registration.
     */
    private void handleFailedRegistration(final Exception e) {
        DrateRiaLocalizedException exception = mLocalizedErrorAdapter.getLocalizedException(e);

        String message = exception.getLocalizedMessage();
        // An "enforcedErrorMessage" in the first registration mode replaces the localized message,
        // but only when it is non-empty; a null or empty mode list keeps the localized text.
        List<Map<String, Object>> registrationModes = mAccountModel.getCurrentRegistrationModes();
        if (null != registrationModes && registrationModes.size() > 0) {
            Map<String, Object> firstRegistration = registrationModes.get(0);
            String enforcedMessage = (String) firstRegistration.get("enforcedErrorMessage");
            if (!Strings.isEmpty(enforcedMessage)) {
                message = enforcedMessage;
            }
        }

        // Codes from 2000 to 3000 inclusive, with a renderer present, only show a dialog and leave
        // the registration state alone; for example, 2500 shows the dialog, while 1999, or any
        // code before a form was rendered, takes the cancel path.
        if (null != mUiRenderer && exception.getErrorCode() >= 2000 && exception.getErrorCode() <= 3000) {
            presentedView.showError(
                    getResourceString(R.string.drateria_error_type_integration),
                    message,
                    getResourceString(R.string.drateria_ok));
        } else {
            final DrateRiaErrorResponse errorResponse = new DrateRiaErrorResponse(exception.getErrorCode(), message);

            // The view receives onRegisterFailed with the same response whether the cancellation
            // succeeds or fails, so the failure is reported either way.
            cancelRegistration(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Timber.d("Registration canceled with success");
                    presentedView.onRegisterFailed(errorResponse);
                }

                @Override
                public void onFailure(Throwable error) {
                    Timber.d(error, "Registration canceled with error");
                    presentedView.onRegisterFailed(errorResponse);
                }
            });
        }
    }

    /**
     * Lets the user abandon registration; onRegisterCanceled is reported even when removing the
     * device fails.
     */
    public void cancelRegistration() {
        cancelRegistration(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Timber.d("Registration canceled with success");
                getView().onRegisterCanceled();
            }

            @Override
            public void onFailure(Throwable error) {
                Timber.d(error, "Registration canceled with error");
                getView().onRegisterCanceled();
            }
        });
    }

    private void cancelRegistration(final Callback<Void> callback) {
        if (mAccountModel.getAuthenticatorProfiles() == null) { // no authenticator profiles yet, so remove the device before finishing

            // Progress is shown only on the device-removal branch and is hidden in both callbacks
            // before the caller's callback runs, so the caller never sees a lingering spinner.
            presentedView.showProgress(R.string.drateria_processing);
            mAccountManager.removeDevice(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    getView().hideProgress();
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    getView().hideProgress();
                    callback.onFailure(error);
                }
            });
        } else { // existing profiles are kept; nothing to remove

            // Completes synchronously with a null Void result and makes no server call.
            callback.onSuccess(null);
        }
    }

    /**
     * When the renderer's extra-field validation fails, this returns without showing progress or
     * contacting the server.
     */
    public void register(String loginData) {
        if (!mUiRenderer.validateExtraFieldValues()) {
            return;
        }
        register(loginData, mUiRenderer.getExtraFieldValues());
    }

    /**
     * Sends the login data, the rendered form's extra field values and the push registration id in
     * one registration request.
     */
    public void register(String loginData, String extraFieldValues) {
        presentedView.showProgress(getView().getViewContext().getString(R.string.drateria_registering));

        // The continuation runs on Task.MAIN_THREAD_EXECUTOR, so every view call inside it happens
        // on the UI thread; its null return value is never used.
        mRegistrationManager.register(loginData, extraFieldValues, mPushNotificationManager.getPushRegistrationId())
                .continueWith(task -> {
                    presentedView.hideProgress();
                    if (task.isSuccessful()) {
                        RegisteringProfile mRegisteringProfile = task.getResult();
                        // A null authentication method is passed here, whereas
                        // resetAuthenticationMethod passes the one being reset.
                        presentedView.navigateToAdditionalRegistrationSteps(mRegisteringProfile.profile, null);
                    } else {
                        handleFailedRegistration(task.getException());
                    }
                    return null;
                }, Task.MAIN_THREAD_EXECUTOR);
    }

    /**
     * Follows the same success and failure flow as register but identifies the registration by a
     * device id alone and never reads the form renderer.
     */
    public void registerDevice(String deviceId) {
        presentedView.showProgress(getView().getViewContext().getString(R.string.drateria_registering));

        mRegistrationManager.register(deviceId, mPushNotificationManager.getPushRegistrationId())
                .continueWith(task -> {
                    presentedView.hideProgress();
                    if (task.isSuccessful()) {
                        RegisteringProfile mRegisteringProfile = task.getResult();
                        presentedView.navigateToAdditionalRegistrationSteps(mRegisteringProfile.profile, null);
                    } else {
                        handleFailedRegistration(task.getException());
                    }
                    return null;
                }, Task.MAIN_THREAD_EXECUTOR);
    }

    public void showDynamicRegistrationForm(String loginData) {

        // This keyboard check controls both whether the form's inputs are activated and whether
        // the unsupported-keyboard warning is shown afterwards.
        boolean isSecure = VeridiumMobileSDK.getInstance().getSDKProvider()
                .getEnvironmentPolicy()
                .isUsingPermittedKeyboard(getView().getViewContext(), mEnvironmentStorage.getSystemSettings());

        VeridiumIDUIRenderer renderer = new VeridiumIDUIRenderer.Builder()
                .setRegistrationModes(mAccountModel.getCurrentRegistrationModes())
                .setOptions(mAccountModel.getCurrentLoginDefinitionOptions())
                .setLoginData(loginData)
                .setInputActivation(isSecure)
                .setOnRenderListener(new OnRenderListener() {
                    @Override
                    public void onRenderError(String inputStatus, String error) {
                        Timber.d("onRenderError: input status=%s error=%s", inputStatus, error);
                        // Render errors are shown with a hard-coded "OK" button label instead of a
                        // string resource.
                        presentedView.showError(null, "For input status: " + inputStatus + " Error: " + error, "OK", null);
                    }

                    @Override
                    public void onRenderSuccess(String inputStatus,
                                                List<String> outputStatus, String formContent, String styles) {

                        // The Handler is created on the thread running this callback, and
                        // onDynamicFormRendered reaches the view 100 ms after rendering succeeds.
                        new Handler().postDelayed(() -> presentedView.onDynamicFormRendered(formContent, styles), 100);
                        Timber.d("onRenderSuccess: possible outputStatuses=%s", outputStatus.toString());
                    }
                })
                .create();

        // The renderer is stored before render is called, so later register and reset calls use
        // this form's field values.
        mUiRenderer = renderer;

        renderer.render(null, presentedView.getViewContainer());
        // The form is still rendered when the keyboard is not permitted; only a warning dialog is
        // added on top of it.
        if (!isSecure) {
            getView().showError(getResourceString(R.string.drateria_error_unsupported_keyboard),
                    getResourceString(R.string.drateria_error_unsupported_keyboard_message),
                    getResourceString(R.string.drateria_ok));
        }
    }

    /**
     * Re-registers one authentication method for an existing profile using the current form
     * values, then resumes the additional steps at that method.
     */
    public void resetAuthenticationMethod(final String profileId, final String clientIntegrationId, final String authenticationMethod) {
        presentedView.showProgress(getView().getViewContext().getString(R.string.drateria_registering));
        // This line needs mUiRenderer to be set; showDynamicRegistrationForm must have run first.
        String extraFieldValues = mUiRenderer.getExtraFieldValues();
        mRegistrationManager.resetAuthenticationMethod(profileId, clientIntegrationId, extraFieldValues, new Callback<RegisteringProfile>() {
            @Override
            public void onSuccess(RegisteringProfile registeringProfile) {
                presentedView.hideProgress();
                presentedView.navigateToAdditionalRegistrationSteps(registeringProfile.profile, authenticationMethod);
            }

            @Override
            public void onFailure(Throwable throwable) {
                presentedView.hideProgress();
                DrateRiaLocalizedException exception = mLocalizedErrorAdapter.getLocalizedException(throwable);
                // The error-code test is the reverse of handleFailedRegistration's: 1500 with a
                // renderer yields onRegisterFailed carrying the profile id, while 2500, or any
                // code without a renderer, shows the integration dialog; no enforced message
                // override applies here.
                if (null != mUiRenderer &&
                        (exception.getErrorCode() < 2000 ||
                                exception.getErrorCode() > 3000)) {
                    final DrateRiaAuthenticationErrorResponse response = new DrateRiaAuthenticationErrorResponse(exception.getErrorCode(), exception.getMessage(), profileId);

                    presentedView.onRegisterFailed(response);
                } else {
                    presentedView.showError(
                            getResourceString(R.string.drateria_error_type_integration),
                            exception.getMessage(),
                            getResourceString(R.string.drateria_ok));
                }
            }
        });
    }

}
