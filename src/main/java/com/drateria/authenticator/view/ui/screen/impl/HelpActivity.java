/*
 * Lists a help page for each SDK account and acts as the BaseView of a RenewPresenter. onCreate
 * sets up the toolbar and an adapter whose list has vertical dividers, then asks the SDK for the
 * accounts. The success callback reads each account's help URL from its system settings and falls
 * back to a built-in default. If no accounts are found, it opens the default help page in another
 * app and closes this screen. Pending intents passed in are launched with request code 108 or 109,
 * and onActivityResult sends 108 results through ResponseParser and all others to
 * handleRenewResult. The presenter's lifecycle matches the one in EulaActivity.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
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
import com.drateria.sdk.orchestrator.internal.pairing.model.SystemSettings;

import app.banking.presenter.RenewPresenter;

import java.util.ArrayList;
import java.util.List;

import view.BaseView;

import dialog.MessageDialog;
import dialog.ResultDialog;

import response.ResponseParser;
import adapter.HelpAdapter;

public class HelpActivity extends ProgressActivity implements BaseView {

    /**
     * Filled only in the callback's non-empty branch; when there are no accounts, the activity
     * finishes before the adapter gets any items.
     */
    private HelpAdapter helpAdapter;

    private RecyclerView helpList;

    /**
     * Created at the end of onCreate and used without a null check by the result and lifecycle
     * methods, so they depend on onCreate having run.
     */
    private RenewPresenter presenter;

    private MessageDialog dialog;

    /**
     * Returns true only when a pending intent is present and launching it with request code 108
     * does not throw; otherwise it returns false.
     */
    @Override
    public boolean handlePendingIntent(DrateRiaPendingIntent pendingIntent) {
        if (pendingIntent != null && pendingIntent.hasPendingIntent()) {
            try {
                pendingIntent.launchPendingIntent(this, 108);
                return true;
            } catch (IntentSender.SendIntentException ignore) {

            }
        }
        return false;
    }

    /**
     * Launches with request code 109, which onActivityResult passes to handleRenewResult.
     */
    @Override
    public void startResetAuthentication(DrateRiaPendingIntent pendingIntent) {
        if (pendingIntent != null && pendingIntent.hasPendingIntent()) {
            try {
                pendingIntent.launchPendingIntent(this, 109);
            } catch (IntentSender.SendIntentException ignore) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 108 comes from handlePendingIntent; every other code, including 109, is
        // passed to the presenter as an activity result.
        if (requestCode != 108) {
            presenter.handleRenewResult(requestCode, resultCode, data);
            return;
        }
        // A result without data or a response is skipped.
        DrateRiaResponse response = data == null ? null : ResponseParser.parse(data.getExtras());
        if (response != null) {
            presenter.handleResponse(response);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setTitle(R.string.help);
        }

        helpAdapter = new HelpAdapter(getViewContext());
        helpList = findViewById(R.id.help_list);
        helpList.setAdapter(helpAdapter);

        // The dividers take the RecyclerView's own context and go between the rows in the vertical
        // direction.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                helpList.getContext(),
                DividerItemDecoration.VERTICAL
        );
        helpList.addItemDecoration(dividerItemDecoration);

        VeridiumMobileSDK.getInstance().getAccounts(new Callback<List<DrateRiaAccount>>() {
            @Override
            public void onSuccess(List<DrateRiaAccount> accounts) {
                List<HelpAdapter.HelpItem> items = new ArrayList<>();
                // This one value is both the fallback for an account that has no help URL and the
                // page opened when there are no accounts at all.
                String defaultHelpUrl = "https://www.company.example/support";
                for (DrateRiaAccount account : accounts) {
                    // A new SystemSettings is built for each account from the SDK's shared Gson
                    // instance and that account's raw settings, so each account's help URL is read
                    // separately.
                    SystemSettings settings = new SystemSettings(VeridiumMobileSDK.getInstance().getSDKProvider().getGson(), account.getSystemSettings());
                    String url = defaultHelpUrl;
                    if (settings.getHelpUrl() != null) {
                        url = settings.getHelpUrl();
                    }
                    // Every account adds exactly one row, whether or not it has its own URL.
                    items.add(new HelpAdapter.HelpItem(account.getServerName(), url));
                }
                // Example: zero accounts give an empty list, so the default page is opened with
                // ACTION_VIEW and this screen finishes rather than showing an empty list; three
                // accounts give three rows, one for each server name.
                if (items.isEmpty()) {
                    Uri uri = Uri.parse(defaultHelpUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                } else {
                    // The accounts arrive off the UI thread.
                    runOnUiThread(() -> helpAdapter.setItems(items));
                }
            }

            @Override
            public void onFailure(Throwable cause) {

            }
        });

        this.presenter = new RenewPresenter(VeridiumMobileSDK.getInstance(), VeridiumApplication.getInstance().getNotificationListener());
        this.presenter.setView(this);
    }

    /**
     * The presenter is detached first, then the last message dialog is dismissed, and only then
     * does the activity tear down.
     */
    @Override
    protected void onDestroy() {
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

    public static Intent getStartIntent(Context ctx) {
        return new Intent(ctx, HelpActivity.class);
    }

    @Override
    public void showAuthenticationResult(int resultState,
                  UserBehaviourOutput userBehaviourOutput,
                  UserBehaviourOutput userBehaviourOutputRelease,
                  String message,
                  Runnable onDismiss) {

        // The dialog is built on the UI thread, whatever thread the presenter calls from.
        runOnUiThread(() -> showResultDialog(resultState, userBehaviourOutput, userBehaviourOutputRelease, message, onDismiss));
    }

    private void showResultDialog(int resultState,
                                  UserBehaviourOutput userBehaviourOutput,
                                  UserBehaviourOutput userBehaviourOutputRelease,
                                  String message,
                                  Runnable onDismiss) {
        // The state, the details taken from both behaviour outputs and the message are set before
        // the dialog is passed on with the value 2000 and onDismiss.
        ResultDialog cashMeterResultDialog = new ResultDialog(this);
        cashMeterResultDialog.setState(resultState);
        cashMeterResultDialog.setDetails(ResultDialog.buildDetails(userBehaviourOutput, userBehaviourOutputRelease));
        cashMeterResultDialog.setMessage(message);

        showCustomDelayedDialog(cashMeterResultDialog, 2000, onDismiss);
    }


    @Override
    public void showOfflineOtp(String message) {
        // Each call makes a new MessageDialog and replaces the one stored in dialog.
        runOnUiThread(() -> showMessageDialog(message));
    }

    private void showMessageDialog(String message) {
        dialog = new MessageDialog(this, message);
        dialog.show();
    }
}
