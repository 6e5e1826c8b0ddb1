/*
 * Drives the screen for one profile, identified by the id given at construction. setView seeds the
 * profile from the view and then reloads it from the SDK. loadProfile stores the result and builds
 * a ProfileUIInformation for display. Deleting the profile, updating it, and resetting an
 * authentication method each launch an SDK pending intent with request code 256, 257 or 258.
 * handleRenewResult handles those results when they return, along with the photo results. A photo
 * comes either from the camera or from a picker. The camera path first obtains permission through
 * request 1280 and writes to a temporary file whose URI is kept in photoUri. Either way the photo
 * is decoded, resized to 100 by 100, corrected for rotation and shown.
 */
package app.banking.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drateria.authenticator.R;
import com.drateria.mobilesdk.VeridiumConstants;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.domain.datamodel.profile.ProfileUIInformation;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import core.PresenterHost;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import imaging.ImageUtils;

import mvp.ProfilePresenterContract;

import view.ProfileView;

public class ProfilePresenter extends BaseAuthPresenter<ProfileView> implements ProfilePresenterContract {
    private static final String TAG = ProfilePresenter.class.toString();
    /**
     * Id used for every SDK profile load; fixed for the presenter's lifetime.
     */
    private final String profileId;
    /**
     * Starts as the view's profile, then is replaced on each successful load. populateProfileUi,
     * resetAuthenticationMethod and retryTouchIdReset read it.
     */
    private DrateRiaProfile profile;
    /**
     * Written by createImageFile before the camera starts, and read back when the CAPTURE_IMAGE
     * result arrives. The camera path depends on this order.
     */
    private String photoUri;

    public ProfilePresenter(final String profileId,
                            final VeridiumMobileSDK sdk,
                            final PresenterHost intentQueue) {
        super(sdk, intentQueue);
        this.profileId = profileId;
    }

    private File createImageFile() throws IOException {
        // Second-resolution timestamp in the default locale, giving names such as
        // PNG_<yyyyMMdd_HHmmss>_ followed by the random part that createTempFile adds.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "PNG_" + timestamp + "_";
        //noinspection ConstantConditions
        File storageDir =getView().getViewContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */".png", /* suffix */storageDir /* directory */);
        // Saved as a file: URI string so that showCapturedPhoto can parse it back to a Uri and
        // decode from it.
        photoUri = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Decodes through the content resolver. API 28 and newer use ImageDecoder; older releases fall
     * back to MediaStore.Images.Media.getBitmap.
     */
    private Bitmap decodeBitmap(final Uri bitmapUri,
                                final Context context) throws IOException {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source;
            source = ImageDecoder.createSource(context.getContentResolver(), bitmapUri);
            bitmap = ImageDecoder.decodeBitmap(source);
        } else {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), bitmapUri);
        }
        return bitmap;
    }

    private void showResponseError(final DrateRiaErrorResponse response) {
        // Code 1050 offers a TOUCHID reset through retryTouchIdReset. Every other code gets a
        // generic dialog.
        if (response.getCode() == 1050)
        {
            presentedView.showError(getResourceString(R.string.error_title_authentication_failed),
                    response.getDescription(),
                    getResourceString(R.string.error_action_revalidate_biometry),
                    this::retryTouchIdReset
            );
        } else {
            presentedView.showError(getResourceString(R.string.error_title_generic),
                    response.getDescription(),
                    getResourceString(R.string.drateria_ok),
                    () -> {
                        // Only code 178 closes the screen when the dialog is acknowledged; other
                        // codes leave it open. The cast requires the view to be an Activity.
                        if (response.getCode() == 178) {
                            ((Activity) getView()).finish();
                        }
                    }
            );
        }
    }

    /**
     * Reads the photo the camera wrote to photoUri. The image is shrunk to 100 by 100 before its
     * rotation is fixed, and the source URI is passed again so the rotation can be read from it.
     */
    private void showCapturedPhoto() throws IOException {
        Uri sourceUri = Uri.parse(photoUri);
        Bitmap bitmap = decodeBitmap(sourceUri, presentedView.getViewContext());
        Bitmap resized = ImageUtils.resize(bitmap, 100, 100);
        //retrieve rotation information
        Bitmap rotated = ImageUtils.fixRotation(resized, presentedView.getViewContext(), sourceUri);
        presentedView.showPhoto(rotated);
    }

    private void loadProfile() {
        // The progress indicator is hidden in both callbacks, so it never stays up after the call
        // completes.
        presentedView.showProgress(R.string.processing);
        VeridiumMobileSDK.getInstance().getProfile(profileId,
                new Callback<DrateRiaProfile>() {
                    @Override
                    public void onSuccess(final DrateRiaProfile result) {
                        // The field is set before populateProfileUi runs, because that method
                        // reads it.
                        profile = result;
                        presentedView.hideProgress();
                        presentedView.showProfile(profile);
                        populateProfileUi();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        presentedView.hideProgress();
                        // An error that a profile load can't recover from. Acknowledging the
                        // dialog finishes the activity.
                        presentedView.showError(getResourceString(R.string.error_title_generic),
                                throwable.getMessage(),
                                getResourceString(R.string.drateria_ok),
                                ((Activity)getView())::finish
                        );
                    }
                });
    }

    @Override
    public void handleRenewResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
        // Returning on cancel covers every request code, including camera and picker results, so
        // nothing is decoded when the user backs out.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        switch (requestCode) {
            // PIN renewal / authentication reset finished
            case 258:
                // Request code 258 is used by resetAuthenticationMethod and retryTouchIdReset.
                // Only RESULT_OK shows the success alert.
                if (resultCode == Activity.RESULT_OK) {
                    presentedView.showAlert(
                            null,
                            getResourceString(R.string.drateria_authenticator_renewed_successful_message, "PIN"),
                            getResourceString(R.string.drateria_ok),
                            ProfilePresenter::onRenewDialogClick
                    );

                }
                break;
            // profile deletion finished
            case 256:
                // Request code 256 comes from deleteProfile. Success is judged only by whether the
                // error extra is absent. In that case a completion dialog is shown with the value
                // 2000, then the activity finishes.
                if (!data.hasExtra("com.drateria.orchestrator.DRATERIA_ERROR")) {
                    presentedView.showCustomDelayedDialog(R.layout.dialog_delete_profile_complete, 2000,
                            ((Activity)getView())::finish);
                } else {
                    showResponseError((DrateRiaErrorResponse) data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR"));
                }
                break;
            // profile update finished
            case 257:
                // Request code 257 comes from updateProfile. The profile is reloaded whether or
                // not an error came back, so the screen shows the stored state; any error is then
                // shown on top.
                loadProfile();
                if (data.hasExtra("com.drateria.orchestrator.DRATERIA_ERROR"))
                    showResponseError((DrateRiaErrorResponse) data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR"));
                break;
            case VeridiumConstants.CAPTURE_IMAGE: {
                //device camera usage
                try {
                    // An IOException from decoding only prints a stack trace; the user gets no
                    // feedback.
                    showCapturedPhoto();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            // photo picked from gallery
            case VeridiumConstants.PICK_IMAGE:
                // The picked image's URI is carried in the result intent. Any failure while
                // decoding, resizing or rotating is swallowed and no photo is shown.
                Uri sourceUri = data.getData();
                try {
                    Bitmap bitmap = decodeBitmap(sourceUri, presentedView.getViewContext());
                    Bitmap resized = ImageUtils.resize(bitmap, 100, 100);
                    //retrieve rotation information
                    Bitmap rotated = ImageUtils.fixRotation(resized, presentedView.getViewContext(), sourceUri);
                    presentedView.showPhoto(rotated);
                } catch (Exception ignored) { }
                break;
            default:
                break;
        }
    }

    private static void onRenewDialogClick(final DialogInterface dialog, final int which) {
    }

    @Override
    public void deleteProfile(final DrateRiaProfile profile) {
        //show loading circle
        presentedView.showProgress(R.string.drateria_label_deleting_profile);
        // Any pending intent that comes back is launched with request code 256, so its result
        // reaches the deletion case in handleRenewResult.
        VeridiumMobileSDK.getInstance().deleteProfile(profile,
                new Callback<DrateRiaPendingIntent>() {
                    @Override
                    public void onSuccess(final DrateRiaPendingIntent response) {
                        presentedView.hideProgress();
                        if (response.hasPendingIntent()) {
                            try {
                                response.launchPendingIntent(
                                        (Activity) getView(),
                                        256);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ((Activity) presentedView).finish();
                        }
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        presentedView.hideProgress();
                        presentedView.showError(getResourceString(R.string.error_title_generic),
                                throwable.getMessage(),
                                getResourceString(R.string.drateria_ok),
                                () -> dismiss()
                        );
                    }

                    private void dismiss() {
                    }
                }
        );
    }

    @Override
    public void resetAuthenticationMethod(String authMethod) {
        presentedView.showProgress(R.string.processing);
        // Uses the profile field, so a profile must already be set, either from setView or from a
        // completed load.
        VeridiumMobileSDK.getInstance().resetAuthenticationMethod(
                profile,
                authMethod,
                new Callback<DrateRiaPendingIntent>() {
            @Override
            public void onSuccess(final DrateRiaPendingIntent intent) {
                presentedView.hideProgress();
                if (intent.hasPendingIntent()) {
                    try {
                        // Request code 258 routes the result to the renewal case in
                        // handleRenewResult. A send failure is ignored, and a response without a
                        // pending intent only hides progress.
                        intent.launchPendingIntent(
                                (Activity) getView(),
                                258);
                    } catch (IntentSender.SendIntentException ignore) {
                    }
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // A failure only hides the progress indicator; no message is shown.
                presentedView.hideProgress();
            }
        });
    }

    /**
     * populates user interface
     */
    public void populateProfileUi() {
        final ProfileUIInformation uiProfile = new ProfileUIInformation();

        // The alias must have at least one character, because substring(0, 1) below takes its
        // first letter. For example, "savings" gives "S".
        String alias = profile.getAlias();

        uiProfile.setFirstLetter(alias.substring(0, 1).toUpperCase());
        uiProfile.setAlias(alias);
        uiProfile.setProfileColor(profile.getProfileColor());
        uiProfile.setPhotoThumbnailBase64(profile.getProfileThumbnail());

            String status = profile.getStatus();
            // The hand buttons are set only when the available methods include "4F". Otherwise
            // they keep whatever value the new ProfileUIInformation holds.
            if (profile.getAvailableBiometricMethods().contains("4F")) {
                switch (profile.getTouchlessIDHandSettings()){
                    case LEFT_HAND_ONLY:
                        uiProfile.setLeftHandButtonVisible(true);
                        uiProfile.setRightHandButtonVisible(false);
                        break;
                    case RIGHT_HAND_ONLY:
                        uiProfile.setLeftHandButtonVisible(false);
                        uiProfile.setRightHandButtonVisible(true);
                        break;
                    case BOTH_HANDS:
                        uiProfile.setLeftHandButtonVisible(true);
                        uiProfile.setRightHandButtonVisible(true);
                        break;
                }}

            uiProfile.setRightHandButtonChecked(profile.isUsingRightHand());

            // Profile can be deleted on any status
            uiProfile.setDeleteButtonVisible(true);

            // Saving and changing settings are enabled only for status "ACTIVE", and status must
            // be non-null for equals to be called. Other statuses leave these flags as the new
            // object holds them.
            if (status.equals("ACTIVE")){
             uiProfile.setSaveButtonVisible(true);
             uiProfile.setSettingsChangingAllowed(true);}

            // Each switch is only ever set to true. For example, methods ["PIN", "VFACE"] check
            // the PIN and VFace switches and leave TouchID and TouchlessID as they were.
            List<String> availableAuthenticationMethods = profile.getBiometricMethods();
                if (availableAuthenticationMethods.contains("TOUCHID"))
                    uiProfile.setTouchIDSwitchChecked(true);
                if (availableAuthenticationMethods.contains("PIN"))
                    uiProfile.setPinSwitchChecked(true);
                if (availableAuthenticationMethods.contains("4F"))
                    uiProfile.setTouchlessIDSwitchChecked(true);
                if (availableAuthenticationMethods.contains("VFACE"))
                    uiProfile.setVFaceIDSwitchChecked(true);

                if (profile.isTouchlessIDLivenessEnabled())
                    uiProfile.setTouchlessIDLivenessSwitchChecked(true);
                if (profile.isVFaceIDLivenessEnabled())
                    uiProfile.setVFaceIDLivenessSwitchChecked(true);

        presentedView.showProfileInformation(uiProfile);
    }

    @Override
    public void takePhoto() {
        List<String> requestPermissions = new ArrayList<>();
        // Missing permissions are collected into a list, which is turned into the array the
        // request API expects; here it holds at most CAMERA.
        if (ContextCompat.checkSelfPermission(presentedView.getViewContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.CAMERA);
        }

        if (!requestPermissions.isEmpty()) {
            // camera permission request
            ActivityCompat.requestPermissions((Activity) presentedView.getViewContext(),
                    requestPermissions.toArray(new String[0]),
                    1280);
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(presentedView.getViewContext().getPackageManager()) != null) {
            File photoFile = null;
            try {
                // Besides returning the file, this sets photoUri, which the CAPTURE_IMAGE result
                // later reads.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws. Here it is the package name plus a fixed suffix.
                Uri photoURI = FileProvider.getUriForFile(
                        presentedView.getViewContext(),
                        presentedView.getViewContext().getApplicationContext().getPackageName()
                                + ".my.package.name.provider",
                        photoFile);

                // EXTRA_OUTPUT makes the camera write the full image to the file behind photoURI,
                // so the result intent is not needed to find the picture.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ((Activity) presentedView.getViewContext()).startActivityForResult(
                        takePictureIntent,
                        VeridiumConstants.CAPTURE_IMAGE);
            }
        }
    }

    @Override
    public void setView(final ProfileView view) {
        // The base view is set first so that loadProfile and its callbacks can reach the view.
        super.setView(view);
        if (view != null) {
            // Seeding from the view gives methods that read the profile field a value before the
            // asynchronous load finishes.
            profile = view.getProfile();
            loadProfile();
        }
    }

    @Override
    public void updateProfile(final DrateRiaProfile profile) {
        // An empty or null alias is rejected before any SDK call, which also keeps
        // populateProfileUi's first-letter step from getting an empty alias.
        if (TextUtils.isEmpty(profile.getAlias())) {
            getView().showError(getResourceString(R.string.error_title_generic),
                    getResourceString(R.string.drateria_error_message_1018),
                    getResourceString(R.string.drateria_ok)
            );
        } else {
            presentedView.showProgress(R.string.processing);
            VeridiumMobileSDK.getInstance().updateProfile(profile,
                    new Callback<DrateRiaPendingIntent>() {
                        @Override
                        public void onSuccess(final DrateRiaPendingIntent response) {
                            getView().hideProgress();
                            if (response.hasPendingIntent()) {
                                try {
                                    // Request code 257 routes the result to the update case, which
                                    // reloads the profile.
                                    response.launchPendingIntent(
                                            (Activity) getView(),
                                            257);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ((Activity) getView()).finish();
                            }
                        }

                        @Override
                        public void onFailure(final Throwable throwable) {
                            getView().hideProgress();
                            getView().showError(getResourceString(R.string.error_title_generic),
                                    throwable.getMessage(),
                                    getResourceString(R.string.drateria_ok));
                        }
                    });
        }
    }

    @Override
    public void pickPhoto() {
        // API 33 and newer use the system photo picker action. Older releases use ACTION_PICK
        // limited to image MIME types. Both report back under PICK_IMAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent pickIntent = new Intent(
                    MediaStore.ACTION_PICK_IMAGES);
            ((Activity) presentedView.getViewContext()).startActivityForResult(pickIntent, VeridiumConstants.PICK_IMAGE);
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            ((Activity) presentedView.getViewContext()).startActivityForResult(pickIntent, VeridiumConstants.PICK_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                  final String[] permissions,
                  final int[] grantResults) {
        // The flag starts true and turns false at the first denied entry. An empty grantResults
        // array leaves it true, so takePhoto runs and checks the permission again itself.
        boolean permissionsGranted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }

        switch (requestCode) {
            // camera permission request
            case 1280: {
                // If request is cancelled, the result arrays are empty.
                if (!permissionsGranted) {
                    // A denial shows an explanation; the dialog button does nothing further.
                    getView().showError(getResourceString(
                            R.string.drateria_error_type_permission_required),
                            getResourceString(R.string.drateria_error_message_camera_permission),
                            getResourceString(R.string.drateria_ok),
                            ProfilePresenter::onCameraPermissionDismiss
                    );
                }
                else {
                    takePhoto();
                }
                break;
            }
        }
    }

    private static void onCameraPermissionDismiss() {
    }

    private void retryTouchIdReset() {
        // Unlike resetAuthenticationMethod, this shows no progress indicator and launches without
        // checking hasPendingIntent. Request code 258 brings the result back to the renewal alert.
        VeridiumMobileSDK.getInstance().resetAuthenticationMethod(
                profile,
                "TOUCHID",
                new Callback<DrateRiaPendingIntent>() {
                    @Override
                    public void onSuccess(final DrateRiaPendingIntent response) {
                        try {
                            response.launchPendingIntent(
                                    (Activity) getView(),
                                    258);
                        } catch (IntentSender.SendIntentException ignore) {
                        }
                    }

                    @Override
                    public void onFailure(final Throwable th) {

                    }
                }
        );
    }
}
