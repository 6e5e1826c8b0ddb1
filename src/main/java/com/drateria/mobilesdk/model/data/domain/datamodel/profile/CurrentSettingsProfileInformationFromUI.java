/*
 * Carries the profile settings as read from the screen: the chosen biometric method names, which
 * hand is used, whether touchless liveness is on, and the alias, color and thumbnail strings. It
 * is a plain mutable holder; the constructor fills every field and each setter replaces one, with
 * no validation or derived state.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel.profile;

public class CurrentSettingsProfileInformationFromUI {
    private String[] biometricMethodsFromUI;
    private boolean isUsingRightHand;
    private boolean isTouchlessIDLivenessEnabled;

    private String aliasFromUI;
    private String profileColor, profileThumbnail;

    /**
     * Keeps the array reference it is given rather than a copy, so later edits to that array by
     * the caller change what getBiometricMethodsFromUI returns; null arguments are stored as null.
     */
    public CurrentSettingsProfileInformationFromUI(String[] biometricMethodsFromUI, boolean isUsingRightHand,
                                                   boolean isTouchlessIDLivenessEnabled, String aliasFromUI, String profileColor, String profileThumbnail) {
        this.biometricMethodsFromUI = biometricMethodsFromUI;
        this.isUsingRightHand = isUsingRightHand;
        this.isTouchlessIDLivenessEnabled = isTouchlessIDLivenessEnabled;
        this.aliasFromUI = aliasFromUI;
        this.profileColor = profileColor;
        this.profileThumbnail = profileThumbnail;
    }

    public String getAliasFromUI() {
        return aliasFromUI;
    }

    /**
     * Returns the stored array itself, so writes into its elements alter this holder's state.
     */
    public String[] getBiometricMethodsFromUI() {
        return biometricMethodsFromUI;
    }

    public String getProfileColor() {
        return profileColor;
    }

    public String getProfileThumbnail() {
        return profileThumbnail;
    }

    public boolean isTouchlessIDLivenessEnabled() {
        return isTouchlessIDLivenessEnabled;
    }

    public boolean isUsingRightHand() {
        return isUsingRightHand;
    }

    public void setAliasFromUI(String aliasFromUI) {
        this.aliasFromUI = aliasFromUI;
    }

    public void setBiometricMethodsFromUI(String[] biometricMethodsFromUI) {
        this.biometricMethodsFromUI = biometricMethodsFromUI;
    }

    public void setProfileColor(String profileColor) {
        this.profileColor = profileColor;
    }

    public void setProfileThumbnail(String profileThumbnail) {
        this.profileThumbnail = profileThumbnail;
    }

    public void setTouchlessIDLivenessEnabled(boolean touchlessIDLivenessEnabled) {
        isTouchlessIDLivenessEnabled = touchlessIDLivenessEnabled;
    }

    public void setUsingRightHand(boolean usingRightHand) {
        isUsingRightHand = usingRightHand;
    }
}
