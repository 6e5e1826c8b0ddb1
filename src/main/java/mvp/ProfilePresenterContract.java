package mvp;

import android.content.Intent;

import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import view.ProfileView;

/**
 * What the profile screen asks of its presenter: save, delete, renew an authentication method,
 * a new photo from the camera or the gallery, and the results of the screens these open.
 */
public interface ProfilePresenterContract {

    /**
     * ProfileView extends BaseView, so progress, errors and authentication results go to this same
     * view.
     */
    void setView(ProfileView view);

    void updateProfile(DrateRiaProfile profile);

    void deleteProfile(DrateRiaProfile profile);

    void resetAuthenticationMethod(String authMethod);

    void takePhoto();

    void pickPhoto();

    void handleRenewResult(int requestCode, int resultCode, Intent data);

    /**
     * Takes the platform's permission result as the screen receives it.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
