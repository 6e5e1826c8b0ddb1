/*
 * Shows one profile, whose id comes from the intent extra. The user can edit its alias and photo,
 * delete it, renew its PIN, and open the demo bank screen. ProfilePresenter does the work and
 * calls back into this activity through ProfileView: showProfile stores the profile and decides
 * whether the bank button appears, showProfileInformation fills the fields, and showPhoto holds an
 * unsaved photo until save. Activity results return to the presenter. A pending intent pushed to
 * the app comes back under REQUEST_PUSHED and is handled as a response, while every other request
 * code is treated as a renewal result.
 */
package com.drateria.authenticator.view.ui.screen.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.BankAccountsActivity;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.profile.ProfileUIInformation;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.api.response.DrateRiaResponse;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import java.io.ByteArrayOutputStream;

import app.banking.presenter.ProfilePresenter;
import view.ProfileView;

/**
 * One profile, opened from the profiles list with its id: alias and photo (camera or gallery) to
 * save, delete, renewal of its PIN, and the demo bank's screen when its environment names the bank.
 * ProfilePresenter does the work.
 */
public class ProfileActivity extends ProgressActivity implements ProfileView {

    /**
     * This is the extra key under which the profiles list passes the profile id when it opens this
     * screen.
     */
    public static final String EXTRA_PROFILE_ID = "com.drateria.sdk.PROFILE_ID";

    /** a pending intent pushed to the app while this screen is in front */
    private static final int REQUEST_PUSHED = 259;
    /** ProfilePresenter's code for an authentication method's renewal */
    private static final int REQUEST_RENEW = 258;

    /**
     * The array is indexed by resultState: 0 is failed, 1 is authenticated and 2 is deferred. A
     * state outside 0 to 2 throws ArrayIndexOutOfBoundsException in showAuthenticationResult.
     */
    static final int[] RESULT_TITLES = {
            R.string.profile_result_failed, R.string.profile_result_authenticated, R.string.profile_result_deferred};

    private ProfilePresenter presenter;
    private DrateRiaProfile profile;
    /** a photo taken or picked and not saved yet */
    private Bitmap photo;

    private TextView firstLetter;
    private ImageView photoView;
    private EditText alias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        firstLetter = findViewById(R.id.tv_first_letter);
        photoView = findViewById(R.id.iv_photo);
        alias = findViewById(R.id.et_alias);

        // The presenter gets the profile id from the launching intent. The view is attached
        // further down, after the fields and listeners are set up.
        presenter = new ProfilePresenter(getIntent().getStringExtra(EXTRA_PROFILE_ID), VeridiumMobileSDK.getInstance(),
                VeridiumApplication.getInstance().getNotificationListener());

        findViewById(R.id.btn_take_photo).setOnClickListener(view -> presenter.takePhoto());
        findViewById(R.id.btn_pick_photo).setOnClickListener(view -> presenter.pickPhoto());
        findViewById(R.id.btn_save).setOnClickListener(view -> save());
        findViewById(R.id.btn_delete).setOnClickListener(view -> presenter.deleteProfile(profile));
        findViewById(R.id.btn_renew_pin).setOnClickListener(view -> presenter.resetAuthenticationMethod("PIN"));
        // The bank screen gets the profile's id under "profileId". The profile is the one stored
        // by showProfile.
        findViewById(R.id.btn_bank).setOnClickListener(view -> startActivity(
                new Intent(this, BankAccountsActivity.class).putExtra("profileId", profile.getId())));

        // The view is detached again in onDestroy.
        presenter.setView(this);
    }

    private void save() {
        // The alias is trimmed, so a value like "  Work " is saved as "Work".
        profile.setAlias(alias.getText().toString().trim());
        // The thumbnail is only replaced when a new photo was taken or picked. Otherwise the
        // profile keeps its stored one.
        if (photo != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. NO_WRAP keeps the Base64
            // text on one line, with no line breaks.
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            profile.setProfileThumbnail(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        presenter.updateProfile(profile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is detached before destruction, so the presenter holds no reference to this
        // activity afterwards.
        presenter.setView(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code except REQUEST_PUSHED, including REQUEST_RENEW, goes to
        // handleRenewResult.
        if (requestCode != REQUEST_PUSHED) {
            presenter.handleRenewResult(requestCode, resultCode, data);
        } else if (data != null) {
            // The error extra is checked first, and the normal response is only read when there is
            // no error. A result with neither extra is ignored.
            DrateRiaResponse response = data.getParcelableExtra(VeridiumMobileSDK.DRATERIA_KEY_ERROR_EXTRA);
            if (response == null) {
                response = data.getParcelableExtra(VeridiumMobileSDK.DRATERIA_KEY_RESPONSE_EXTRA);
            }
            if (response != null) {
                presenter.handleResponse(response);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public DrateRiaProfile getProfile() {
        return profile;
    }

    @Override
    public void showProfile(DrateRiaProfile profile) {
        this.profile = profile;
        // the demo bank screen, for a profile whose environment names the bank
        PairedEnvironmentProvider environment = VeridiumMobileSDK.getInstance().getSDKProvider().getProfilesManager()
                .getEnvironmentProvider(profile.getId());
        findViewById(R.id.btn_bank).setVisibility(environment != null
                && !TextUtils.isEmpty(environment.getEnvironmentStorage().getSystemSettings().getDemoBankUrl())
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProfileInformation(ProfileUIInformation information) {
        firstLetter.setText(information.getFirstLetter());
        alias.setText(information.getAlias());
        // A photo that has not been saved yet takes priority, so a refresh does not overwrite it
        // with the stored thumbnail.
        if (photo == null && !TextUtils.isEmpty(information.getPhotoThumbnailBase64())) {
            // The stored Base64 PNG thumbnail is decoded back into a bitmap for display.
            byte[] png = Base64.decode(information.getPhotoThumbnailBase64(), Base64.DEFAULT);
            photoView.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        findViewById(R.id.btn_save).setVisibility(information.isSaveButtonVisible() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_delete).setVisibility(information.isDeleteButtonVisible() ? View.VISIBLE : View.GONE);
        // Renew PIN appears only when settings may be changed and the PIN switch is on. If either
        // is false, the button is hidden.
        findViewById(R.id.btn_renew_pin).setVisibility(
                information.isSettingsChangingAllowed() && information.isPinSwitchChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPhoto(Bitmap photo) {
        this.photo = photo;
        photoView.setImageBitmap(photo);
    }

    @Override
    public boolean handlePendingIntent(DrateRiaPendingIntent pendingIntent) {
        // The returned value tells the caller whether the intent was started. Its result comes
        // back under REQUEST_PUSHED.
        return launch(this, pendingIntent, REQUEST_PUSHED);
    }

    @Override
    public void startResetAuthentication(DrateRiaPendingIntent pendingIntent) {
        // Whether the intent started is not checked. The renewal result returns through
        // onActivityResult.
        launch(this, pendingIntent, REQUEST_RENEW);
    }

    /** Starts the pending intent for the activity's result; false when there is none to start. */
    static boolean launch(Activity activity, DrateRiaPendingIntent pendingIntent, int requestCode) {
        // Returns false when there is no pending intent, when it holds no intent, or when
        // launching throws SendIntentException.
        if (pendingIntent != null && pendingIntent.hasPendingIntent()) {
            try {
                pendingIntent.launchPendingIntent(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException ignore) {
            }
        }
        return false;
    }

    @Override
    public void showAuthenticationResult(int resultState,
                                         UserBehaviourOutput motionResult,
                                         UserBehaviourOutput contextResult,
                                         String description,
                                         Runnable onDismiss) {
        // The title is chosen by resultState. Pressing OK runs onDismiss, and the two behaviour
        // scores are not shown.
        showAlert(getString(RESULT_TITLES[resultState]), description, getString(R.string.drateria_ok),
                (dialog, which) -> onDismiss.run());
    }

    @Override
    public void showOfflineOtp(String offlineOtp) {
        // The offline OTP is shown in an alert whose OK button does nothing further.
        showAlert(getString(R.string.profile_offline_otp), offlineOtp, getString(R.string.drateria_ok), null);
    }
}
