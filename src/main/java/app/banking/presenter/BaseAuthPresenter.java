/*
 * Shared base for presenters that take authentication results from the mobile SDK. onResponse
 * routes error responses to handleErrorResponse and authentication responses to
 * handleAuthenticationResponse; both turn them into view dialogs or result screens. An error with
 * code 1050 that carries a profile id offers a retry, which fetches the profile, resets its
 * TOUCHID method and gives the returned pending intent to the view. On attach, which onResume
 * calls, the presenter takes one queued pending intent from the host, passes it to the view, and
 * registers itself as the active presenter. detach, which onPause calls, clears that registration.
 */
package app.banking.presenter;

import com.drateria.authenticator.R;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.presenter.BaseAbstractPresenter;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;

import core.PresenterHost;

import mvp.AuthPresenter;

import view.BaseView;

public abstract class BaseAuthPresenter<T extends BaseView> extends BaseAbstractPresenter<T>
        implements AuthPresenter<T> {
    /**
     * Injected SDK instance, used here by resetTouchIdAuthentication.
     */
    protected final VeridiumMobileSDK sdk;
    /**
     * Host that holds queued pending intents and records the active presenter; attach and detach
     * update both.
     */
    protected final PresenterHost intentQueue;

    protected BaseAuthPresenter(final VeridiumMobileSDK sdk,
                                final PresenterHost intentQueue) {
        this.sdk = sdk;
        this.intentQueue = intentQueue;
    }

    protected void handleErrorResponse(final DrateRiaErrorResponse errorResponse) {
        // With no attached view, the error is dropped without logging or retry.
        T view = getView();
        if (view == null)
            return;
        // Code 1050 gets the special branch only when the response is an authentication error. The
        // same code on any other error type falls to the generic dialog.
        if (errorResponse instanceof DrateRiaAuthenticationErrorResponse
                && errorResponse.getCode() == 1050)
        {
            // Without a profile id there is no profile to reset, so the dialog only offers an
            // acknowledgement.
            String profileId = ((DrateRiaAuthenticationErrorResponse)errorResponse).getProfileId();
            if (profileId == null) {
                view.showError(getResourceString(R.string.error_title_authentication_failed),
                        getResourceString(R.string.error_title_profile_not_found),
                        getResourceString(R.string.drateria_ok),
                        BaseAuthPresenter::dismissProfileNotFound
                );
            } else {
                // The action button reruns the method reset for this profile. For example, profile
                // id p1 leads to retryResetAuthentication(p1) when tapped.
                view.showError(getResourceString(R.string.error_title_authentication_failed),
                        errorResponse.getDescription(),
                        getResourceString(R.string.error_action_revalidate_biometry),
                        () -> retryResetAuthentication(profileId)
                );
            }
        } else {
            view.showError(getResourceString(R.string.error_title_authentication_failed),
                    errorResponse.getDescription(),
                    getResourceString(R.string.drateria_ok),
                    BaseAuthPresenter::dismissError
            );
        }
    }

    private void retryResetAuthentication(final String profileId) {
        resetTouchIdAuthentication(profileId);
    }

    /**
     * Two chained calls that don't block: the profile is looked up by id, then its TOUCHID method
     * is reset. The resulting pending intent goes to the view to start the reset flow.
     */
    protected void resetTouchIdAuthentication(final String profileId) {
        sdk.getProfile(profileId,
                new Callback<DrateRiaProfile>() {
                    @Override
                    public void onSuccess(final DrateRiaProfile profile) {
                        sdk.resetAuthenticationMethod(
                                profile,
                                "TOUCHID",
                                new Callback<DrateRiaPendingIntent>() {
                                    @Override
                                    public void onSuccess(final DrateRiaPendingIntent intent) {
                                        // The view is read again here because it may have detached
                                        // while the two calls were running. In that case the
                                        // intent is discarded.
                                        T view = getView();
                                        if (view != null)
                                            view.startResetAuthentication(intent);
                                    }

                                    @Override
                                    public void onFailure(final Throwable throwable) {
                                        // A failed reset is only logged; the user sees no dialog.
                                        Timber.e(
                                                throwable,
                                                "Reset authenication method failed");
                                    }
                                }
                        );
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        // Could not find profile
                        Timber.d(throwable, "Could not find profile");
                    }
                }
        );
    }

    private static void dismissProfileNotFound() {
    }

    private static void dismissError() {
    }

    protected void handleAuthenticationResponse(final DrateRiaAuthenticationResponse authenticationResponse) {
        T view = getView();
        if (view == null)
            return;
        // Any status not listed below leaves the view unchanged.
        switch (authenticationResponse.getAuthenticationStatus()) {
            case DEFERRED:
                // The first argument selects the result kind: 2 for deferred, 0 for failed or
                // timed out, 1 for authenticated. Only the authenticated case passes behaviour
                // results and a description.
                view.showAuthenticationResult(2, null, null, null, BaseAuthPresenter::onDeferredDone);
                break;

            case FAILED:
            case TIMEOUT:
                view.showAuthenticationResult(0, null, null, null, BaseAuthPresenter::onFailedDone);
                break;

            case AUTHENTICATED:
            case AUTHENTICATED_BY_ADMIN:
                // A present offline OTP replaces the normal result screen, so behaviour analysis
                // results are not shown for that response.
                if (authenticationResponse.getOfflineOtp() != null) {
                    // only show the offline OTP
                    view.showOfflineOtp(authenticationResponse.getOfflineOtp());
                } else {
                    view.showAuthenticationResult(1,
                            UserBehaviourOutput.fromResult(authenticationResponse.getUserBehaviourMotionResult()),
                            UserBehaviourOutput.fromResult(authenticationResponse.getUserBehaviourContextResult()),
                            authenticationResponse.getUbaResultDescription(),
                            BaseAuthPresenter::onRevalidateDone);
                }
                break;
        }
    }

    private static void onDeferredDone() {
    }

    private static void onFailedDone() {
    }

    private static void onRevalidateDone() {
    }

    @Override
    public void onResponse(final DrateRiaResponse response) {
        // The error type is tested first. A response that is neither an error nor an
        // authentication response is ignored.
        if (response instanceof DrateRiaErrorResponse) {
            handleErrorResponse((DrateRiaErrorResponse) response);
        } else if (response instanceof DrateRiaAuthenticationResponse) {
            handleAuthenticationResponse((DrateRiaAuthenticationResponse) response);
        }
    }

    @Override
    public boolean onPendingIntent(final DrateRiaPendingIntent deferredIntent) {
        T view = getView();
        // Returning false tells the caller the intent was not consumed because no view is
        // attached.
        if (view == null)
            return false;
        return view.handlePendingIntent(deferredIntent);
    }

    @Override
    public void attach() {
        // At most one queued item is taken per attach, and it is cast to a pending intent. The
        // poll happens before the view check.
        DrateRiaPendingIntent pendingIntent = (DrateRiaPendingIntent) intentQueue.getPendingIntents().poll();
        if (getView() != null) {
            getView().handlePendingIntent(pendingIntent);
        }
        // Registration comes after the queued intent has been handed to the view.
        intentQueue.setActivePresenter(this);
    }

    @Override
    public void detach() {
        // Clears the active presenter without checking that it is still this one.
        intentQueue.setActivePresenter(null);
    }

    /**
     * The screens' names: a result an SDK screen returned, and their own onResume and onPause.
     */
    public void handleResponse(final DrateRiaResponse response) {
        onResponse(response);
    }

    public void onResume() {
        // Resume and pause map directly to attach and detach, so the presenter is registered only
        // between those two lifecycle calls.
        attach();
    }

    public void onPause() {
        detach();
    }
}
