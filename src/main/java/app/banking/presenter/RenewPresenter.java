/*
 * Handles only the returning result of a PIN renewal flow, showing a success alert when that
 * result is OK for request code 107 or 109.
 */
package app.banking.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;

import core.PresenterHost;

import view.BaseView;

/**
 * Presenter only for the PIN renewal result: request code 107 from the EULA list, 109 from Help.
 */
public class RenewPresenter extends BaseAuthPresenter<BaseView> {
    public RenewPresenter(final VeridiumMobileSDK sdk, final PresenterHost intentQueue) {
        super(sdk, intentQueue);
    }

    public void handleRenewResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
        // A cancelled result ends handling for every request code.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        switch (requestCode) {
            // PIN renewal finished
            case 107:
            // Codes 107 and 109 share one branch. Any other request code, and any result other
            // than RESULT_OK, produces nothing.
            case 109: {
                if (resultCode == Activity.RESULT_OK) {
                    presentedView.showAlert(
                            null,
                            getResourceString(R.string.drateria_authenticator_renewed_successful_message, "PIN"),
                            getResourceString(R.string.drateria_ok),
                            RenewPresenter::onRenewDialogClick
                    );
                }
                break;
            }
        }
    }

    /**
     * Alert button listener with an empty body.
     */
    private static void onRenewDialogClick(final DialogInterface dialog, final int which) {
    }
}
