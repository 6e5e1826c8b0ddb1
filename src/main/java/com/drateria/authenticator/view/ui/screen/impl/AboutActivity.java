/*
 * Shows the About screen: the app version, links to the EULA, terms, privacy policy and help, and
 * a dialog listing SDK versions and accounts. A multiple-click listener on the toolbar reveals a
 * debug entry. The screen also serves as the AccountsView of an AccountsPresenter. The presenter
 * is attached in onCreate, refreshed and resumed in onResume, paused in onPause and detached in
 * onDestroy. Presenter callbacks deliver the account list, EULA availability, offline OTPs and
 * authentication results, and the screen shows the visible ones on the UI thread. Activity results
 * with request code 104 are parsed into responses; all others go to handleRenewResult.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.helper.MultipleClickListener;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;

import dialog.MessageDialog;
import dialog.ResultDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.banking.presenter.AccountsPresenter;

import response.ResponseParser;

import view.AccountsView;

public class AboutActivity extends ProgressActivity implements AccountsView {

    private TextView eulaView;
    /**
     * Held only in this instance, so each new activity starts with it false and the debug entry
     * hidden.
     */
    private boolean debugUnlocked;
    private AccountsPresenter presenter;
    private MessageDialog dialog;
    private List<DrateRiaAccount> accounts;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        final TextView versionView = findViewById(R.id.tv_versionNumberField);
        eulaView = findViewById(R.id.tv_eula);
        final TextView terms = findViewById(R.id.tv_terms_service);
        final TextView privacy = findViewById(R.id.tv_privacy_policy);
        final TextView help = findViewById(R.id.tv_help);
        final TextView debugModeView = findViewById(R.id.tv_debug_mode);
        debugModeView.setVisibility(debugUnlocked ? View.VISIBLE : View.GONE);

        final LinearLayout versionView2 = findViewById(R.id.ll_versionContainer);

        setSupportActionBar(toolbar);
        final  androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(R.string.about);
        }

        // When the listener fires onMultipleClick, it shows the debug entry, records the unlock,
        // and turns on debug in the SDK's shared configuration. The SDK setting outlives this
        // screen.
        toolbar.setOnClickListener(new MultipleClickListener(7) {
            @Override
            public void onMultipleClick(View v) {
                debugModeView.setVisibility(View.VISIBLE);
                debugUnlocked = true;
                VeridiumMobileSDK.getInstance().getConfiguration().setDebugEnabled(true);
            }
        });

        versionView.setText(getVersionText());
        // Tapping the version container opens the SDK and account info dialog built by
        // showSdkInfo.
        versionView2.setOnClickListener(this::onSdkInfoClicked);

        eulaView.setOnClickListener(v -> {
            startActivity(EulaActivity.getStartIntent(this));
        });

        terms.setOnClickListener(v -> {
            Uri link = Uri.parse("https://company.example/terms-of-service/");
            startActivity(new Intent(Intent.ACTION_VIEW, link));
        });

        privacy.setOnClickListener(this::openPrivacyPolicy);

        help.setOnClickListener(this::openHelp);

        debugModeView.setOnClickListener(AboutActivity.this::openDebugMode);

        // The presenter shares the application's notification listener. setView(this) routes its
        // callbacks to the methods below.
        presenter = new AccountsPresenter(VeridiumMobileSDK.getInstance(), VeridiumApplication.getInstance().getNotificationListener());
        presenter.setView(this);
    }

    @Override
    protected void onDestroy() {
        // The view is detached first so later presenter callbacks no longer reach this activity.
        // The message dialog is then dismissed while its window is still valid.
        presenter.setView(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Returns an empty string if the package lookup fails. Because the code is reduced with %
     * 1000, versionCode 1234005 shows as "(5)" rather than "(005)".
     */
    private String getVersionText() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // App version name and the last three digits of the version code
        return pInfo != null ? String.format("%s (%s)", pInfo.versionName, pInfo.versionCode % 1000) : "";
    }

    private void openPrivacyPolicy(View view) {
        Uri link = Uri.parse("https://company.example/privacy-gdpr-policy/");
        startActivity(new Intent(Intent.ACTION_VIEW, link));
    }

    private void openDebugMode(View view) {
        // The click does nothing unless the toolbar listener has set debugUnlocked in this
        // instance.
        if (debugUnlocked) {
            Intent intent = new Intent(this, DebugModeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void showAuthenticationResult(int resultState, UserBehaviourOutput behaviourOutput, UserBehaviourOutput tamperOutput, String description, Runnable onButtonClick) {
        // Callbacks may come from another thread, so the dialog is built on the UI thread.
        runOnUiThread(() -> showDelayedDialog(resultState, behaviourOutput, tamperOutput, description, onButtonClick));
    }

    private void showDelayedDialog(int resultState, UserBehaviourOutput behaviourOutput, UserBehaviourOutput tamperOutput, String description, Runnable onButtonClick) {
        ResultDialog dialog = new ResultDialog(this);
        dialog.setState(resultState);
        dialog.setDetails(ResultDialog.buildDetails(behaviourOutput, tamperOutput));
        dialog.setMessage(description);
        // The built result dialog is handed to ProgressActivity's helper with a delay of 2000 and
        // the caller's button action.
        showCustomDelayedDialog(dialog, 2000, onButtonClick);
    }

    @Override
    public boolean handlePendingIntent(DrateRiaPendingIntent intent) {
        if (intent == null || !intent.hasPendingIntent())
            return false;
        try {
            intent.launchPendingIntent(this, 104);
            return true;
        } catch (IntentSender.SendIntentException e) {
            return false;
        }
    }

    @Override
    public void startResetAuthentication(DrateRiaPendingIntent intent) {
        if (intent == null || !intent.hasPendingIntent())
            return;
        try {
            intent.launchPendingIntent(this, 105);
        } catch (IntentSender.SendIntentException ignored) {
        }
    }

    @Override
    public void showAccounts(List<DrateRiaAccount> list) {
        // Only stored for the next showSdkInfo call; nothing on screen is refreshed here.
        this.accounts = list;
    }

    @Override
    public void showOfflineOtp(String s) {
        runOnUiThread(() -> showMessageDialog(s));
    }

    @Override
    public void setEulasAvailable(boolean p) {
        runOnUiThread(() -> eulaView.setVisibility(p ? View.VISIBLE : View.GONE));
    }

    private void showMessageDialog(String s) {
        // The field keeps the most recently shown message dialog so that onDestroy can dismiss it.
        dialog = new MessageDialog(this, s);
        dialog.show();
    }

    private void onSdkInfoClicked(View view) {
        showSdkInfo();
    }

    /**
     * Builds the text in three parts: the SDK version line, one line per biometric module version,
     * and a numbered block per known account. It then shows the text in an OK-only dialog.
     */
    public void showSdkInfo() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(VeridiumMobileSDK.getInstance().getVeridiumSDKVersion()).append("\n");
        for (Map.Entry<String, String> entry : VeridiumMobileSDK.getInstance().getBiometricVersions().entrySet()) {
            builder.append(String.format("VeridiumSDK %s: %s\n", entry.getKey(), entry.getValue()));
        }
        // Accounts are known only after the presenter calls showAccounts, so before that only SDK
        // versions appear.
        if (accounts != null) {
            int accountNbr = 0;
            for (DrateRiaAccount account : accounts) {
                // Blocks start at 1, because the counter is pre-incremented: the first account
                // reads "1. Environment:".
                builder.append("\n\n").append(String.valueOf(++accountNbr)).append(". Environment:");
                // The account with id "external_totp_account" gets a localised title line instead
                // of a server URL.
                if (!account.getId().equals("external_totp_account")) {
                    builder.append("\nServer url: ").append(account.getDomainUrl());
                } else {
                    builder.append("\n").append(getString(R.string.drateria_external_totp_environment_title));
                }
                if (account.getDeviceId() != null) {
                    builder.append("\nDevice ID: ").append(account.getDeviceId());
                }
                // The case-insensitive comparator sorts addresses alphabetically and treats
                // case-only variants as duplicates. For example, "bob@x" and "Bob@x" collapse to
                // whichever was added first, and "alice@x" sorts before "Bob@x".
                TreeSet<String> contactSet = new TreeSet<>((s, s1) -> {
                    return AboutActivity.compareNames(s, s1);
                });
                contactSet.addAll(account.getContactEmails());
                Iterator<String> contacts = contactSet.iterator();
                if (contacts.hasNext()) {
                    builder.append("\nContact: ");
                }
                while (contacts.hasNext()) {
                    // Each address is prefixed by a space, so the text reads "Contact:  a@x b@y",
                    // with two spaces after the colon.
                    builder.append(" " + contacts.next());
                }
            }
        }
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(builder);
        // Only once the dialog is shown does its message view exist, so linkifying has to follow
        // show().
        AlertDialog dialog = builderDialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // Turns email addresses in the shown message into tappable links.
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
    }

    private static int compareNames(String s1, String s2) {
        return s1.compareToIgnoreCase(s2);
    }

    private void openHelp(View view) {
        startActivity(HelpActivity.getStartIntent(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Accounts are re-requested on every resume, before the presenter's own onResume.
        presenter.refreshAccounts();
        presenter.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any code other than 104, including 105 from startResetAuthentication, goes to the
        // presenter's renew handler.
        if (requestCode != 104) {
            presenter.handleRenewResult(requestCode, resultCode, data);
            return;
        }

        // A result without data or a response is skipped.
        DrateRiaResponse response = data == null ? null : ResponseParser.parse(data.getExtras());
        if (response != null) {
            presenter.handleResponse(response);
        }
    }
}
