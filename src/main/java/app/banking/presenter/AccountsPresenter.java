/*
 * Presents the list of accounts. refreshAccounts fetches every account from the mobile SDK
 * singleton without blocking, then hands the list to the view along with whether any account
 * carries integration EULAs. handleRenewResult turns an OK result for request code 105 into a
 * confirmation alert.
 */
package app.banking.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;

import core.PresenterHost;

import java.util.List;

import view.AccountsView;

public class AccountsPresenter extends BaseAuthPresenter<AccountsView> {

    public AccountsPresenter(final VeridiumMobileSDK sdk, final PresenterHost intentQueue) {
        super(sdk, intentQueue);
    }

    public void refreshAccounts() {
        VeridiumMobileSDK.getInstance().getAccounts(
                new Callback<List<DrateRiaAccount>>() {
                    // True when at least one account has a non-null, non-empty integration EULA
                    // list, and false for a null account list. For example, accounts with EULA
                    // lists [] and [e1] give false | true = true. The loop ORs over every account
                    // instead of stopping at the first match.
                    private boolean hasEulas(List<DrateRiaAccount> accounts) {
                        boolean result = false;
                        if (accounts != null) {
                            for (DrateRiaAccount account : accounts) {
                                result |= account.getIntegrationEulas() != null && !account.getIntegrationEulas().isEmpty();
                            }
                        }
                        return result;
                    }

                    @Override
                    public void onSuccess(final List<DrateRiaAccount> result) {
                        // The list goes to the view unchanged, even if it is null. hasEulas
                        // accepts null.
                        presentedView.showAccounts(result);
                        presentedView.setEulasAvailable(hasEulas(result));
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                       // Accounts already on screen stay there; only the EULA availability flag is
                       // switched off.
                       presentedView.setEulasAvailable(false);
                    }
                });
    }

    public void handleRenewResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
        // A cancelled result returns here for every request code, so no alert follows a dismissed
        // flow.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        switch (requestCode) {
            // PIN renewal finished
            case 105: {
                // Only request code 105 is handled. Any result code other than RESULT_OK, such as
                // a custom value, produces no alert.
                if (resultCode == Activity.RESULT_OK) {
                    presentedView.showAlert(
                            null,
                            getResourceString(R.string.drateria_authenticator_renewed_successful_message, "PIN"),
                            getResourceString(R.string.drateria_ok),
                            AccountsPresenter::onRenewDialogClick
                    );
                }
                break;
            }
        }
    }

    /**
     * Used as the alert's button listener. Its body is empty, so a tap does nothing beyond the
     * dialog's own handling.
     */
    private static void onRenewDialogClick(final DialogInterface dialog, final int which) {
    }

}
