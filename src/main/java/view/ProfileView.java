package view;

import android.graphics.Bitmap;

import com.drateria.mobilesdk.model.data.domain.datamodel.profile.ProfileUIInformation;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

/**
 * The profile screen, an Activity: the profile, how to show it, and a new photo.
 */
public interface ProfileView extends BaseView {

    /**
     * @return the profile the screen shows, or null before the first one is loaded
     */
    DrateRiaProfile getProfile();

    void showProfile(DrateRiaProfile profile);

    /**
     * Presentation details for the profile as the SDK supplies them, apart from the profile
     * itself.
     */
    void showProfileInformation(ProfileUIInformation information);

    /**
     * @param photo the new photo, already 100 by 100 and upright
     */
    void showPhoto(Bitmap photo);
}
