/*
 * Decides where the app goes at startup. loadAccounts fetches all accounts: with none, the view
 * opens setup. Otherwise tryAuthenticateDefaultProfile runs; when it declines, the profile list
 * opens. That method looks up the stored default profile id, loads the profile, then its account.
 * It starts authentication only if the account is ACTIVATED, and every failure or other status
 * ends at the profile list. Nothing runs while the application's notification listener reports a
 * pending notification.
 */
package app.banking.presenter;

import android.app.Activity;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.presenter.BaseAbstractPresenter;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import storage.SessionStore;

import java.util.List;

import splash.SplashContract;

public class StartupPresenter extends BaseAbstractPresenter<SplashContract> {
    /**
     * Source of the default profile id; it is read on each authentication attempt.
     */
    private SessionStore profileIdProvider;

    public StartupPresenter(SessionStore profileIdProvider) {
        this.profileIdProvider = profileIdProvider;
    }

    /**
     * try to authenticate if default profile is available
     * @return true if default profile is available and authentication has been started
     */
    public boolean tryAuthenticateDefaultProfile() {
        // A pending notification returns false before any lookup, so loadAccounts falls back to
        // the profile list.
        if (VeridiumApplication.getInstance().getNotificationListener().hasPendingNotification()) {
            //don't start authentication while a notification is pending
            return false;
        }
        String defaultProfileId = this.profileIdProvider.getDefaultProfileId();
        if (defaultProfileId == null) {
            // No stored default id means there is nothing to authenticate.
            return false;
        }

        //Load default profile
        VeridiumMobileSDK.getInstance().getProfile(
                defaultProfileId,
                new Callback<DrateRiaProfile>() {
                    @Override
                    public void onSuccess(final DrateRiaProfile profile) {
                        //Load account of default profile
                        VeridiumMobileSDK.getInstance().getAccount(profile,
                                new Callback<DrateRiaAccount>() {
                                    @Override
                                    public void onSuccess(DrateRiaAccount account) {
                                        //Authenticate default profile if account is active
                                        if (account.getStatus()== DrateRiaAccount.Status.ACTIVATED)
                                            authenticate(profile);
                                        else
                                            getView().openProfiles(null);
                                    }

                                    @Override
                                    public void onFailure(final Throwable e) {
                                        // Could not load account, continue with accounts list screen
                                        getView().openProfiles(null);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        // Could not load profile, continue with accounts list screen
                        getView().openProfiles(null);
                    }
                });

        // True means only that the lookup has started. The actual outcome arrives later through
        // authenticate or openProfiles(null).
        return true;
    }

    /**
     * loads account and then if default profile exist try to authenticate with default profile
     */
    public void loadAccounts() {
        VeridiumMobileSDK.getInstance().getAccounts(
                new Callback<List<DrateRiaAccount>>() {
                    @Override
                    public void onSuccess(List<DrateRiaAccount> result) {
                        // Accounts are present but tryAuthenticateDefaultProfile returned false.
                        // That happens when a notification is pending or no default id is stored.
                        if (result.isEmpty()) {
                            getView().openSetupDrateRia();
                        } else if (!tryAuthenticateDefaultProfile()) {
                            Timber.d("Default profile is not set");
                            getView().openProfiles(null);
                        } else {
                            Timber.d("Starting authentication with default profile.");
                        }
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                        presentedView.showError(getResourceString(R.string.error_title_generic),
                                e.getMessage(),
                                getResourceString(R.string.drateria_ok),
                                () -> ((Activity)presentedView).finishAffinity()
                        );
                    }
                });
    }

    /**
     * start authentication with profile
     */
    public void authenticate(final DrateRiaProfile profile) {
        // The SDK returns the authentication pending intent directly, with no callback, and the
        // view launches it.
        DrateRiaPendingIntent innerIntent = VeridiumMobileSDK.getInstance().authenticate(profile);
        presentedView.launchAuthentication(innerIntent);
    }
}
