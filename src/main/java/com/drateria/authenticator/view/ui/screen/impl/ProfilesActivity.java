package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the enrolled profiles, shows the result of an authentication passed in the extras, and
 * leads to About.
 */
public class ProfilesActivity extends ProgressActivity {

    private static final String ABOUT_ACTIVITY = "com.drateria.authenticator.view.ui.screen.impl.AboutActivity";

    private ArrayAdapter<String> profilesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profiles);

        showAuthenticationResult((TextView) findViewById(R.id.tv_auth_result));

        profilesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView profilesList = findViewById(R.id.lv_profiles);
        profilesList.setAdapter(profilesAdapter);
        // A tap does nothing yet: the profile screen (ProfilePresenter's) comes with a later issue.
        profilesList.setOnItemClickListener((parent, view, position, id) -> { });

        findViewById(R.id.btn_about).setOnClickListener(
                view -> startActivity(new Intent().setClassName(this, ABOUT_ACTIVITY)));

        loadProfiles();
    }

    /**
     * The splash passes the extras of the authentication it launched: an error extra on failure,
     * otherwise the response extra.
     */
    private void showAuthenticationResult(TextView resultView) {
        Intent intent = getIntent();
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
        VeridiumMobileSDK.getInstance().getProfiles(new Callback<List<DrateRiaProfile>>() {
            @Override
            public void onSuccess(List<DrateRiaProfile> profiles) {
                List<String> names = new ArrayList<>();
                for (DrateRiaProfile profile : profiles) {
                    names.add(profile.getProfileExternalId() != null ? profile.getProfileExternalId() : profile.getId());
                }
                runOnUiThread(() -> {
                    profilesAdapter.clear();
                    profilesAdapter.addAll(names);
                });
            }

            @Override
            public void onFailure(Throwable t) {
                showError(getString(R.string.error_title_generic), t.getMessage(), getString(R.string.drateria_ok));
            }
        });
    }
}
