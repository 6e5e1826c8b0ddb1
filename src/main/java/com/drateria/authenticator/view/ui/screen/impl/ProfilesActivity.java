/*
 * Shows the profiles as a tappable list and reports authentication outcomes in one text view at
 * the top. On creation it shows the outcome the launching intent carries, links the presenter to
 * this view, and sets up the list and the About button. Each time the screen comes to the front it
 * reloads the profiles, starts listening for profile changes and resumes the presenter; onPause
 * undoes the listening and pauses the presenter. Pushed and reset sessions run in ProfileActivity,
 * and their results come back through onActivityResult and are handed to the presenter as parsed
 * responses.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.OnProfilesChangedListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;

import java.util.ArrayList;
import java.util.List;

import app.banking.presenter.RenewPresenter;
import response.ResponseParser;
import view.BaseView;

/**
 * Lists the enrolled profiles, shows the result of an authentication passed in the extras or of a
 * pushed session it opened, and leads to About.
 */
public class ProfilesActivity extends ProgressActivity implements BaseView {

    /**
     * Started with setClassName rather than a class literal, so nothing here refers to that class
     * at compile time.
     */
    private static final String ABOUT_ACTIVITY = "com.drateria.authenticator.view.ui.screen.impl.AboutActivity";

    /**
     * Created empty in onCreate and refilled only in showProfiles, always together with
     * profileIds, so a clicked position maps to the right id.
     */
    private ArrayAdapter<String> profilesAdapter;
    /** the ids of the rows' profiles, in the rows' order */
    private final List<String> profileIds = new ArrayList<>();

    /** the SDK tells of changed profiles, and of each external OTP account's next passcode */
    private final OnProfilesChangedListener profilesChanged = this::showProfiles;

    /** a pending intent pushed to the app (an authentication) */
    private static final int REQUEST_PUSHED = 1;
    /** the revalidation of an authentication method that a failed session offers */
    private static final int REQUEST_RESET = 2;

    /**
     * Opens the authentications pushed to the app (PresenterHost): the one queued while no screen
     * took it when this screen comes to the front, and each new one while it is in front; then
     * shows what each ended in.
     */
    private RenewPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profiles);

        // Reads only the launching intent, so it can run before the presenter exists and sets the
        // result view before anything else can write to it.
        showAuthenticationResult((TextView) findViewById(R.id.tv_auth_result));
        presenter = new RenewPresenter(VeridiumMobileSDK.getInstance(), VeridiumApplication.getInstance().getNotificationListener());
        // Set here and cleared in onDestroy, so through this link the presenter keeps no reference
        // to a destroyed screen.
        presenter.setView(this);

        profilesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView profilesList = findViewById(R.id.lv_profiles);
        profilesList.setAdapter(profilesAdapter);
        // The position indexes profileIds, which showProfiles keeps in the same order as the
        // adapter's rows.
        profilesList.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_PROFILE_ID, profileIds.get(position))));

        findViewById(R.id.btn_about).setOnClickListener(
                view -> startActivity(new Intent().setClassName(this, ABOUT_ACTIVITY)));
    }

    /**
     * Loaded each time the screen comes to the front: the profile screen may have renamed or deleted one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadProfiles();
        // Added after the load starts and removed in onPause, so change notifications only arrive
        // while the screen is in front, and each add is matched by one removal.
        VeridiumMobileSDK.getInstance().addOnProfilesChangedListener(profilesChanged);
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // Undone in the reverse order of onResume, before the superclass pauses.
        VeridiumMobileSDK.getInstance().removeOnProfilesChangedListener(profilesChanged);
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.setView(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes this screen starts with are parsed, and only when an intent
        // came back; anything else, including a cancelled launch with no data, leaves response
        // null and is dropped. The result code is not checked: the extras decide.
        DrateRiaResponse response = (requestCode == REQUEST_PUSHED || requestCode == REQUEST_RESET) && data != null
                ? ResponseParser.parse(data.getExtras()) : null;
        if (response != null) {
            presenter.handleResponse(response);
        }
    }

    @Override
    public boolean handlePendingIntent(DrateRiaPendingIntent pendingIntent) {
        // The request code is what lets onActivityResult accept the result; the boolean from
        // ProfileActivity.launch is passed straight back to the caller.
        return ProfileActivity.launch(this, pendingIntent, REQUEST_PUSHED);
    }

    @Override
    public void startResetAuthentication(DrateRiaPendingIntent pendingIntent) {
        // Same launch as a pushed session but under REQUEST_RESET; its result reaches the same
        // handler in onActivityResult.
        ProfileActivity.launch(this, pendingIntent, REQUEST_RESET);
    }

    /**
     * A pushed session's result, in the same place as the result of the authentication the splash
     * launched.
     */
    @Override
    public void showAuthenticationResult(int resultState, UserBehaviourOutput motionResult,
                                         UserBehaviourOutput contextResult, String description, Runnable onDismiss) {
        // Wrapped in runOnUiThread so it can be called from any thread; onDismiss runs right after
        // the text is set, as this screen has no dismissal step of its own.
        runOnUiThread(() -> {
            TextView resultView = findViewById(R.id.tv_auth_result);
            // resultState must be a valid index into ProfileActivity.RESULT_TITLES, otherwise this
            // throws on the UI thread.
            resultView.setText(ProfileActivity.RESULT_TITLES[resultState]);
            resultView.setVisibility(View.VISIBLE);
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
    }

    @Override
    public void showOfflineOtp(String offlineOtp) {
        showAlert(getString(R.string.profile_offline_otp), offlineOtp, getString(R.string.drateria_ok), null);
    }

    /**
     * The splash passes the extras of the authentication it launched: an error extra on failure,
     * otherwise the response extra.
     */
    private void showAuthenticationResult(TextView resultView) {
        Intent intent = getIntent();
        // The error extra is checked first, so an intent carrying both shows the failure; with
        // neither, the view keeps whatever the layout gives it.
        if (intent.hasExtra(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA)) {
            DrateRiaErrorResponse error = intent.getParcelableExtra(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA);
            resultView.setText(getString(R.string.profiles_authentication_failed, error.getDescription()));
            resultView.setVisibility(View.VISIBLE);
        } else if (intent.hasExtra(VeridiumMobileSDK.DRATERIA_KEY_RESPONSE_EXTRA)) {
            resultView.setText(R.string.profiles_authenticated);
            resultView.setVisibility(View.VISIBLE);
        }
    }

    private void loadProfiles() {
        // The callback may arrive off the UI thread; showProfiles moves its own view work there
        // itself.
        VeridiumMobileSDK.getInstance().getProfiles(new Callback<List<DrateRiaProfile>>() {
            @Override
            public void onSuccess(List<DrateRiaProfile> profiles) {
                showProfiles(profiles);
            }

            @Override
            public void onFailure(Throwable t) {
                showError(getString(R.string.error_title_generic), t.getMessage(), getString(R.string.drateria_ok));
            }
        });
    }

    /**
     * An external OTP account's row shows its current passcode after the name.
     */
    private void showProfiles(List<DrateRiaProfile> profiles) {
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (DrateRiaProfile profile : profiles) {
            // The alias is shown when set, otherwise the id; a profile with no alias and id p1 is
            // listed as p1.
            String name = profile.getAlias() != null ? profile.getAlias() : profile.getId();
            // A TOTP PIN is appended after two spaces: alias Work with PIN 123456 becomes "Work
            // 123456".
            names.add(profile.getTotpPin() != null ? name + "  " + profile.getTotpPin() : name);
            ids.add(profile.getId());
        }
        // Both lists are built off the UI thread and swapped in together here, so a click, also
        // handled on the UI thread, never sees profileIds out of step with the adapter.
        runOnUiThread(() -> {
            profileIds.clear();
            profileIds.addAll(ids);
            profilesAdapter.clear();
            profilesAdapter.addAll(names);
        });
    }
}
