/*
 * Shows the integration EULAs of every account known to the SDK and acts as the BaseView of a
 * RenewPresenter. onCreate sets up the toolbar and an empty adapter, then asks the SDK for the
 * accounts. The success callback turns each entry of each account's EULA map into one list item
 * and hands the items to the adapter on the UI thread. Pending intents passed in are launched with
 * request code 106 or 107, and onActivityResult sends 106 results through ResponseParser and all
 * others to handleRenewResult. The presenter is created and attached in onCreate, told of pause
 * and resume, and detached in onDestroy.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;

import app.banking.presenter.RenewPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import view.BaseView;

import dialog.MessageDialog;
import dialog.ResultDialog;

import response.ResponseParser;
import adapter.EulaAdapter;

public class EulaActivity extends ProgressActivity implements BaseView {

    private static final Pattern HTML_TAG_PATTERN
            = Pattern.compile("<\\/?.*>");

    /**
     * Created in onCreate while still empty; it gets its items later, from the accounts callback.
     */
    private EulaAdapter eulaAdapter;

    private RecyclerView eulaList;

    /**
     * Set at the end of onCreate, and dereferenced without a check by onActivityResult, onPause,
     * onResume and onDestroy, so those calls depend on onCreate having run first.
     */
    private RenewPresenter presenter;

    /**
     * Only the most recent MessageDialog is kept, because each showOfflineOtp call overwrites it;
     * onDestroy dismisses it if one was shown.
     */
    private MessageDialog dialog;

    /**
     * Returns true only when a pending intent is present and launching it with request code 106
     * does not throw; a null or empty pending intent, or a SendIntentException, gives false.
     */
    @Override
    public boolean handlePendingIntent(DrateRiaPendingIntent pendingIntent) {
        if (pendingIntent != null && pendingIntent.hasPendingIntent()) {
            try {
                pendingIntent.launchPendingIntent(this, 106);
                return true;
            } catch (IntentSender.SendIntentException ignore) {

            }
        }
        return false;
    }

    /**
     * Nothing is returned here; the result comes back with request code 107 and so takes the
     * handleRenewResult branch of onActivityResult.
     */
    @Override
    public void startResetAuthentication(DrateRiaPendingIntent pendingIntent) {
        if (pendingIntent != null && pendingIntent.hasPendingIntent()) {
            try {
                pendingIntent.launchPendingIntent(this, 107);
            } catch (IntentSender.SendIntentException ignore) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 106 is the one handlePendingIntent uses; any other code, including 107 from
        // startResetAuthentication, goes to the presenter's renewal handling unchanged.
        if (requestCode != 106) {
            presenter.handleRenewResult(requestCode, resultCode, data);
            return;
        }
        // Reached only for request code 106; a result without data or a response is skipped.
        DrateRiaResponse response = data == null ? null : ResponseParser.parse(data.getExtras());
        if (response != null) {
            presenter.handleResponse(response);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setTitle(R.string.eula);
        }

        eulaAdapter = new EulaAdapter(getViewContext());
        eulaList = findViewById(R.id.eula_list);
        eulaList.setAdapter(eulaAdapter);

        // Example: with two accounts, one whose EULA map is null and one whose map has two
        // entries, the first account is skipped and the second gives two items, each built from
        // the entry key, the account's server name and the entry value.
        VeridiumMobileSDK.getInstance().getAccounts(new Callback<List<DrateRiaAccount>>() {
            @Override
            public void onSuccess(List<DrateRiaAccount> accounts) {
                List<EulaAdapter.EulaItem> items = new ArrayList<>();
                for (DrateRiaAccount account : accounts) {
                    if (account.getIntegrationEulas() == null)
                        continue;
                    for (Map.Entry<String, String> entry : account.getIntegrationEulas().entrySet()) {
                        items.add(new EulaAdapter.EulaItem(entry.getKey(), account.getServerName(), entry.getValue()));
                    }
                }
                // The accounts arrive off the UI thread.
                runOnUiThread(() -> eulaAdapter.setItems(items));
            }

            @Override
            public void onFailure(Throwable cause) {

            }
        });

        this.presenter = new RenewPresenter(VeridiumMobileSDK.getInstance(), VeridiumApplication.getInstance().getNotificationListener());
        // Lets the presenter call back into the BaseView methods below; onDestroy pairs this with
        // setView(null).
        this.presenter.setView(this);
    }

    @Override
    protected void onDestroy() {
        // The view is detached before the dialog is dismissed and the activity is torn down.
        this.presenter.setView(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.presenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.presenter.onResume();
    }

    /**
     * Builds a plain explicit intent with no extras; the screen needs no input to start.
     */
    public static Intent getStartIntent(Context ctx) {
        return new Intent(ctx, EulaActivity.class);
    }

    /**
     * Can be called from any thread, so the dialog is built and shown only after the hop to the UI
     * thread.
     */
    @Override
    public void showAuthenticationResult(int resultState,
                  UserBehaviourOutput userBehaviourOutput,
                  UserBehaviourOutput userBehaviourOutputRelease,
                  String message,
                  Runnable onDismiss) {

        runOnUiThread(() -> showResultDialog(resultState, userBehaviourOutput, userBehaviourOutputRelease, message, onDismiss));
    }

    /**
     * The details are built from both behaviour outputs together, and the finished dialog is
     * passed to showCustomDelayedDialog with the value 2000 and the onDismiss callback.
     */
    private void showResultDialog(int resultState,
                                  UserBehaviourOutput userBehaviourOutput,
                                  UserBehaviourOutput userBehaviourOutputRelease,
                                  String message,
                                  Runnable onDismiss) {
        ResultDialog cashMeterResultDialog = new ResultDialog(this);
        cashMeterResultDialog.setState(resultState);
        cashMeterResultDialog.setDetails(ResultDialog.buildDetails(userBehaviourOutput, userBehaviourOutputRelease));
        cashMeterResultDialog.setMessage(message);

        showCustomDelayedDialog(cashMeterResultDialog, 2000, onDismiss);
    }


    /**
     * The message is shown on the UI thread in a MessageDialog that is kept in the dialog field.
     */
    @Override
    public void showOfflineOtp(String message) {
        runOnUiThread(() -> showMessageDialog(message));
    }

    private void showMessageDialog(String message) {
        dialog = new MessageDialog(this, message);
        dialog.show();
    }
}
