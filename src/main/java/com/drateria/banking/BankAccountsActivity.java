/*
 * Shows a profile's bank accounts, lets the user move money between two of them, and runs
 * biometric authentication when the presenter asks for it. onCreate reads the profileId extra,
 * builds the adapter and presenter, and requests account info. The load callback fills the list
 * and the name list used by the spinners, and only then enables the transfer button. The transfer
 * dialog records UBA events through the shared UBAManager from the moment it is shown, and a
 * confirmed transfer goes to the presenter. When authentication is required, the SDK's pending
 * intent is launched with request code 100. onActivityResult turns its result into an error dialog
 * or passes it back to the presenter.
 */
package com.drateria.banking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.model.data.domain.AccountInfo;
import com.drateria.banking.model.data.domain.AccountInfoResponse;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.managers.UBAManager;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.support.help.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import accounts.BankAccountsContract;
import app.banking.AccountAdapter;
import dialog.ResultDialog;
import banking.presenter.BankingPresenter;
import banking.presenter.BankingPresenterContract;
import storage.SessionStore;

public class BankAccountsActivity extends ProgressActivity implements BankAccountsContract {
    private SessionStore appComponent;

    private AccountAdapter accountsAdapter;

    private Button transferButton;
    private TextView usernameView;

    /**
     * Built together in onAccountsLoaded and kept in the same order, so a spinner position indexes
     * accountNames and the chosen name is matched back to an AccountInfo.
     */
    private List<AccountInfo> accounts;
    private List<String> accountNames;

    /**
     * Set by the transfer dialog's spinner listeners; onTransferClick compares the two by
     * reference.
     */
    private AccountInfo toAccount;
    private AccountInfo fromAccount;

    /**
     * Taken from the launching intent, sent to the presenter, and used as the key when UBA capture
     * starts.
     */
    private String profileId;
    private BankingPresenterContract presenter;

    private UBAManager ubaManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appComponent = VeridiumApplication.getInstance().getPreferences();

        setContentView(R.layout.activity_banking_accounts);

        //get data sent from previous activity
        Bundle activityIntentData = getIntent().getExtras();
        // The value is null when the intent has no "profileId" extra.
        this.profileId = activityIntentData.getString("profileId", null);

        this.accountsAdapter = new AccountAdapter(this);

        this.presenter = new BankingPresenter(this);

        this.ubaManager = UBAManager.getInstance();
        //retrieve references to views
        this.usernameView = findViewById(R.id.tv_username);

        ListView listView = findViewById(R.id.lv_accounts);
        listView.setAdapter(this.accountsAdapter);

        this.transferButton = findViewById(R.id.rl_transfer);
        this.transferButton.setOnClickListener(this::onOpenTransferClick);
        // Kept disabled until onAccountsLoaded has built accountNames, which showTransferDialog
        // hands to the spinners.
        this.transferButton.setEnabled(false);

        // The presenter answers through this activity's contract callbacks, such as
        // onAccountInfoLoaded or onAuthenticationRequired.
        presenter.getAccountInfo(profileId);
    }

    @Override
    public void onAccountInfoLoaded(DrateRiaProfile profile, AccountInfoResponse accountsResponse) {
        hideProgress();
        // View updates are posted with runOnUiThread, so this callback may arrive on another
        // thread.
        runOnUiThread(() -> onAccountsLoaded(profile, accountsResponse));
    }

    private void onAccountsLoaded(DrateRiaProfile profile, AccountInfoResponse accountsResponse) {
        //set the username
        this.usernameView.setText(profile.getProfileExternalId());

        // HashMap values have no fixed order, so the list order can differ between loads; the
        // adapter and the name list both follow this one order.
        this.accounts = new ArrayList<>(accountsResponse.accounts.values());
        this.accountsAdapter.setAccounts(this.accounts);

        this.accountNames = new ArrayList<>();
        for (AccountInfo accountInfo : this.accounts) {
            accountNames.add(accountInfo.getName());
        }

        transferButton.setEnabled(true);
    }

    /**
     * Shows an error whose single OK action finishes the activity.
     */
    private void showErrorAndFinish(String title, String message) {
        hideProgress();
        showError(title, message, getString(R.string.drateria_ok), this::finish);
    }

    /***
     * START AUTHENTICATION
     *
     * **/
    private void launchAuthentication(DrateRiaProfile profileId, String message) {
        hideProgress();
        try {
            DrateRiaPendingIntent i = VeridiumMobileSDK.getInstance()
                    .authenticateMessage(profileId, message);
            if (i.hasPendingIntent()) {
                i.launchPendingIntent(this, 100);
            }
        }
        catch (DrateRiaException | IntentSender.SendIntentException e) {
            showErrorDialog(getString(R.string.error_title_transfer_failed), e.getMessage());
        }
    }

    @Override
    public void onBehaviourResult(UserBehaviourOutput result, UserBehaviourOutput contextResult) {
        // Posted to the UI thread because the result dialog touches views.
        runOnUiThread(() -> showBehaviourDialog(result, contextResult));
    }

    private void showBehaviourDialog(UserBehaviourOutput result, UserBehaviourOutput contextResult) {
        ResultDialog dialog = new ResultDialog(this);
        dialog.setMessage(ResultDialog.buildMessage(result, contextResult));
        // The dialog is shown through the delayed helper with a delay argument of 2000 and a no-op
        // action.
        showCustomDelayedDialog(dialog, 2000, BankAccountsActivity::doNothingDelayed);
    }

    /**
     * ACTIVITY RESULT PROCESSING
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results with request code 100, from launchAuthentication, are decoded here. Code
        // 101, from startRevalidation, goes straight to super like any other result.
        if (100 == requestCode){
            if (resultCode == RESULT_OK){
                // An error extra takes precedence; the response extra is read only when no error
                // is present.
                if (data.hasExtra("com.drateria.orchestrator.DRATERIA_ERROR")) {
                    DrateRiaErrorResponse errorResponse = data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");

                    // Error code 1050 offers a revalidate-biometry action that calls
                    // startRevalidation. Every other code gets a plain OK that does nothing.
                    if (errorResponse.getCode() == 1050){
                        showError(getString(R.string.error_title_authentication_failed), errorResponse.getDescription(), getString(R.string.error_action_revalidate_biometry),this::startRevalidation);
                    }
                    else {
                        showError(getString(R.string.error_title_authentication_failed), errorResponse.getDescription(), getString(R.string.drateria_ok),BankAccountsActivity::doNothing);
                    }
                }
                else {
                    DrateRiaAuthenticationResponse response = data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_RESPONSE");
                    // A successful authentication response is handed to the presenter to finish
                    // the pending operation.
                    this.presenter.handleAuthenticationResponse(response);
                }
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No-op actions for dialogs that require a callback.
     */
    private static void doNothing(){}

    private static void doNothingDelayed(){}

    /**
     * Asks the presenter to reset authentication. On success, the returned pending intent, if one
     * exists, is launched with request code 101.
     */
    private void startRevalidation(){
        this.presenter.resetAuthentication(new Callback<DrateRiaPendingIntent>() {
            @Override
            public void onSuccess(DrateRiaPendingIntent result) {
                if (result != null && result.hasPendingIntent()) {
                    try {
                        result.launchPendingIntent(BankAccountsActivity.this, 101);
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            }
            @Override
            public void onFailure(Throwable cause) {

            }
        });
    }

    @Override
    public void onAuthenticationRequired( DrateRiaProfile profile, String authenticationMessage ) {
        // Switches to the UI thread before launching the authentication activity.
        runOnUiThread(() -> launchAuthentication(profile, authenticationMessage));
    }

    /**
     * Public and thread-agnostic: it posts to the UI thread, shows the error, and finishes the
     * activity when it is dismissed.
     */
    public void showErrorDialog(String title, String message) {
        runOnUiThread(() -> showErrorAndFinish(title, message));
    }

    /**
     * TRANSFER DIALOG WITH UBA EVENTS
     */
    private void onOpenTransferClick(View view) {
        showTransferDialog();
    }

    /**
     * Builds the transfer dialog each time it is opened. The views are looked up after show(),
     * because that is when AlertDialog installs its custom layout.
     */
    private void showTransferDialog() {
        // dialog
        AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.dialog_transfer).create();
        dialog.setOnShowListener(this::onTransferDialogShown);
        dialog.show();

        final EditText transferAmount = dialog.findViewById(R.id.et_transferAmount);

        Spinner fromAccount = dialog.findViewById(R.id.spn_fromAccount);
        Spinner toAccount = dialog.findViewById(R.id.spn_toAccount);

        // Both spinners share one adapter over accountNames, so a position means the same account
        // in each.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, R.layout.list_item_accounts, this.accountNames);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromAccount.setAdapter(spinnerArrayAdapter);
        toAccount.setAdapter(spinnerArrayAdapter);

        // Touching either spinner clears the amount field's focus, which fires
        // onAmountFocusChanged. Returning true consumes the touch, so performClick is what opens
        // the spinner.
        toAccount.setOnTouchListener((v, event) -> onToAccountTouch(transferAmount, v, event));

        fromAccount.setOnTouchListener((v, event) -> onFromAccountTouch(transferAmount, v, event));

        fromAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Linear search by name. If two accounts share a name, the later one in the list
                // wins.
                for (AccountInfo account: BankAccountsActivity.this.accounts){
                    if (account.getName().equals(BankAccountsActivity.this.accountNames.get(position))) {
                        BankAccountsActivity.this.fromAccount = account;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        toAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (AccountInfo account: BankAccountsActivity.this.accounts){
                    if (account.getName().equals(BankAccountsActivity.this.accountNames.get(position))) {
                        BankAccountsActivity.this.toAccount = account;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        final Button button = dialog.findViewById(R.id.btn_cancel);
        button.setOnClickListener((v) -> onCancelTransferClick(transferAmount, dialog, v));

        final Button transfer = dialog.findViewById(R.id.btn_transfer);

        // Each focus gain or loss on the amount field is recorded as a UBA event.
        transferAmount.setOnFocusChangeListener((v, hasFocus) -> onAmountFocusChanged(v, hasFocus));


        transfer.setOnClickListener((v) -> onTransferClick(transferAmount, dialog, v));


        // Cancelling the dialog, by its cancel button, the back key or a tap outside, stops UBA
        // capture.
        dialog.setOnCancelListener(this::onTransferDialogCancelled);
    }

    /**
     * Hides the soft keyboard when the amount field loses focus, and records a UBA event in both
     * directions.
     */
    private void onAmountFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        ubaManager.addUBAEvent(hasFocus ? "focusAmountInput" : "loseFocusAmountInput");
    }

    /**
     * Same handling as onFromAccountTouch: clear the amount focus, then open the spinner.
     */
    private static boolean onToAccountTouch(EditText transferAmount, View v, MotionEvent event) {
        transferAmount.clearFocus();
        v.performClick();
        return true;
    }

    private static boolean onFromAccountTouch(EditText transferAmount, View v, MotionEvent event) {
        transferAmount.clearFocus();
        v.performClick();
        return true;
    }

    /**
     * Uses cancel() rather than dismiss() so the cancel listener stops UBA capture.
     */
    private static void onCancelTransferClick(EditText transferAmount, AlertDialog dialog, View v) {
        transferAmount.clearFocus();
        dialog.cancel();
    }

    private void onTransferClick(EditText transferAmount, AlertDialog dialog, View v) {
        transferAmount.clearFocus();
        // Compares object references. Choosing the same name on both spinners resolves to the same
        // AccountInfo object, so the transfer is rejected.
        if (this.fromAccount != this.toAccount) {
            // An empty field or text that is not a number is rejected.
            Float amount = parseAmount(transferAmount.getText().toString());
            if (amount == null){
                ToastHelper.showMessage(this, getString(R.string.valid_amount));
            } else {
                showProgress(getString(R.string.transfer_in_progress));
                // Arguments are the amount, then the destination number, then the source number.
                // The progress indicator stays up until a presenter callback hides it.
                presenter.transfer(amount,toAccount.getNumber(), fromAccount.getNumber());
                // dismiss() does not fire the cancel listener, so UBA capture is not stopped on
                // this path.
                dialog.dismiss();
            }
        } else {
            ToastHelper.showMessage(this, getString(R.string.please_select_a_dif_account));
        }
    }

    /**
     * Returns null instead of throwing. For example, "12.5" gives 12.5f, while "" or "abc" give
     * null.
     */
    private static Float parseAmount(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Runs each time the dialog appears: it starts a capture session keyed by profileId, then
     * records the dialog opening.
     */
    private void onTransferDialogShown(DialogInterface dialogInterface) {
        //UBA
        ubaManager.startEventCapture(this.profileId, "Start");
        ubaManager.addUBAEvent("openTransferView");
    }

    /**
     * Passes null to stopEventCapture.
     */
    private void onTransferDialogCancelled(DialogInterface dialogInterface) {
        ubaManager.stopEventCapture(null);
    }
}
