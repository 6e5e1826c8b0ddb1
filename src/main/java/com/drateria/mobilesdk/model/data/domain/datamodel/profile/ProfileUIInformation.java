/*
 * Presents one profile settings screen as a single object by holding three parts (alias, initial,
 * color and thumbnail; button visibility; biometric switch states) and exposing their fields
 * through flat getters and setters. Each flat accessor reads or writes the field of whichever part
 * object is held at the moment of the call, so replacing a part through its setter redirects later
 * calls. A part handed in or taken from a getter stays shared, so changes through either reference
 * show up in both.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel.profile;

public class ProfileUIInformation {
    private CustomizedProfileInformation customizedProfileInformation;
    private ProfileSettingsScreenState profileSettingsScreenState;
    private ProfileUIBiometricSettings profileUIBiometricSettings;

    /**
     * Stores the three parts as given without copying; a null part is not rejected here and makes
     * every flat accessor for that part throw NullPointerException.
     */
    public ProfileUIInformation(CustomizedProfileInformation customizedProfileInformation, ProfileSettingsScreenState profileSettingsScreenState, ProfileUIBiometricSettings profileUIBiometricSettings) {
        this.customizedProfileInformation = customizedProfileInformation;
        this.profileSettingsScreenState = profileSettingsScreenState;
        this.profileUIBiometricSettings = profileUIBiometricSettings;
    }

    /**
     * Builds a blank screen: alias, first letter, color and thumbnail read as empty strings and
     * every flag reads false, so the string getters return non-null values until a setter stores
     * null.
     */
    public ProfileUIInformation() {
        this.customizedProfileInformation = new CustomizedProfileInformation();
        this.profileSettingsScreenState = new ProfileSettingsScreenState();
        this.profileUIBiometricSettings = new ProfileUIBiometricSettings();
    }

    public String getAlias() {
        return customizedProfileInformation.alias_;
    }

    public CustomizedProfileInformation getCustomizedProfileInformation() {
        return customizedProfileInformation;
    }

    /**
     * Returns whatever was stored last: either derived once by the CustomizedProfileInformation
     * constructor (alias "Mia" gives "M") or put there by setFirstLetter.
     */
    public String getFirstLetter() {
        return customizedProfileInformation.firstLetter_;
    }

    public String getPhotoThumbnailBase64() {
        return customizedProfileInformation.photoThumbnailBase64_;
    }

    public String getProfileColor() {
        return customizedProfileInformation.profileColor_;
    }

    public ProfileSettingsScreenState getProfileSettingsScreenState() {
        return profileSettingsScreenState;
    }

    public ProfileUIBiometricSettings getProfileUIBiometricSettings() {
        return profileUIBiometricSettings;
    }

    /**
     * Visibility flags come from the screen-state part; with the no-argument constructors all four
     * read false.
     */
    public boolean isDeleteButtonVisible() {
        return profileSettingsScreenState.isDeleteButtonVisible_;
    }

    public boolean isLeftHandButtonVisible() {
        return profileSettingsScreenState.isLeftHandButtonVisible_;
    }

    /**
     * The PIN switch has no constructor parameter in ProfileUIBiometricSettings, so it reads false
     * until setPinSwitchChecked is called on the current biometric part.
     */
    public boolean isPinSwitchChecked() {
        return profileUIBiometricSettings.isPinSwitchChecked_;
    }

    public boolean isRightHandButtonChecked() {
        return profileUIBiometricSettings.isRightHandButtonChecked_;
    }

    public boolean isRightHandButtonVisible() {
        return profileSettingsScreenState.isRightHandButtonVisible_;
    }

    public boolean isSaveButtonVisible() {
        return profileSettingsScreenState.isSaveButtonVisible_;
    }

    public boolean isSettingsChangingAllowed() {
        return profileUIBiometricSettings.isSettingsChangingAllowed_;
    }

    public boolean isTouchIDSwitchChecked() {
        return profileUIBiometricSettings.isTouchIDSwitchChecked_;
    }

    public boolean isTouchlessIDLivenessSwitchChecked() {
        return profileUIBiometricSettings.isTouchlessIDLivenessSwitchChecked_;
    }

    public boolean isTouchlessIDSwitchChecked() {
        return profileUIBiometricSettings.isTouchlessIDSwitchChecked_;
    }

    public boolean isVFaceIDLivenessSwitchChecked() {
        return profileUIBiometricSettings.isVFaceIDLivenessSwitchChecked_;
    }

    public boolean isVFaceIDSwitchChecked() {
        return profileUIBiometricSettings.isVFaceIDSwitchChecked_;
    }

    /**
     * Only the alias changes; the stored first letter is left as is, so after setAlias("Zed") on a
     * profile built with "Mia", getFirstLetter still returns "M" unless setFirstLetter is also
     * called.
     */
    public void setAlias(String alias) {
        this.customizedProfileInformation.alias_ = alias;
    }

    /**
     * Swaps the whole part; the old object is no longer reached by later flat setters, and a null
     * here makes later alias, letter, color and thumbnail accessors throw NullPointerException.
     */
    public void setCustomizedProfileInformation(CustomizedProfileInformation customizedProfileInformation) {
        this.customizedProfileInformation = customizedProfileInformation;
    }

    public void setDeleteButtonVisible(boolean deleteButtonVisible) {
        profileSettingsScreenState.isDeleteButtonVisible_ = deleteButtonVisible;
    }

    public void setFirstLetter(String firstLetter) {
        this.customizedProfileInformation.firstLetter_ = firstLetter;
    }

    public void setLeftHandButtonVisible(boolean leftHandButtonVisible) {
        profileSettingsScreenState.isLeftHandButtonVisible_ = leftHandButtonVisible;
    }

    public void setPhotoThumbnailBase64(String photoThumbnailBase64) {
        this.customizedProfileInformation.photoThumbnailBase64_ = photoThumbnailBase64;
    }

    public void setPinSwitchChecked(boolean pinSwitchChecked) {
        profileUIBiometricSettings.isPinSwitchChecked_ = pinSwitchChecked;
    }

    public void setProfileColor(String profileColor) {
        this.customizedProfileInformation.profileColor_ = profileColor;
    }

    /**
     * Later visibility getters and setters act on this object; null makes them throw
     * NullPointerException.
     */
    public void setProfileSettingsScreenState(ProfileSettingsScreenState profileSettingsScreenState) {
        this.profileSettingsScreenState = profileSettingsScreenState;
    }

    /**
     * Later switch and hand getters and setters act on this object; null makes them throw
     * NullPointerException.
     */
    public void setProfileUIBiometricSettings(ProfileUIBiometricSettings profileUIBiometricSettings) {
        this.profileUIBiometricSettings = profileUIBiometricSettings;
    }

    /**
     * Writes into the biometric part currently held, which may be shared with whoever supplied it
     * or fetched it with getProfileUIBiometricSettings.
     */
    public void setRightHandButtonChecked(boolean rightHandButtonChecked) {
        this.profileUIBiometricSettings.isRightHandButtonChecked_ = rightHandButtonChecked;
    }

    public void setRightHandButtonVisible(boolean rightHandButtonVisible) {
        profileSettingsScreenState.isRightHandButtonVisible_ = rightHandButtonVisible;
    }

    public void setSaveButtonVisible(boolean saveButtonVisible) {
        profileSettingsScreenState.isSaveButtonVisible_ = saveButtonVisible;
    }

    public void setSettingsChangingAllowed(boolean settingsChangingAllowed) {
        profileUIBiometricSettings.isSettingsChangingAllowed_ = settingsChangingAllowed;
    }

    public void setTouchIDSwitchChecked(boolean touchIDSwitchChecked) {
        profileUIBiometricSettings.isTouchIDSwitchChecked_ = touchIDSwitchChecked;
    }

    public void setTouchlessIDLivenessSwitchChecked(boolean touchlessIDLivenessSwitchChecked) {
        profileUIBiometricSettings.isTouchlessIDLivenessSwitchChecked_ = touchlessIDLivenessSwitchChecked;
    }

    public void setTouchlessIDSwitchChecked(boolean touchlessIDSwitchChecked) {
        profileUIBiometricSettings.isTouchlessIDSwitchChecked_ = touchlessIDSwitchChecked;
    }

    public void setVFaceIDLivenessSwitchChecked(boolean VFaceIDLivenessSwitchChecked) {
        profileUIBiometricSettings.isVFaceIDLivenessSwitchChecked_ = VFaceIDLivenessSwitchChecked;
    }

    public void setVFaceIDSwitchChecked(boolean VFaceIDSwitchChecked) {
        profileUIBiometricSettings.isVFaceIDSwitchChecked_ = VFaceIDSwitchChecked;
    }
}
