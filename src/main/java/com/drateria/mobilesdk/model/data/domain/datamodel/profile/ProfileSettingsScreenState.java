/*
 * Records which of the delete, save, left-hand and right-hand buttons the profile settings screen
 * shows, as package-visible flags that ProfileUIInformation reads and sets.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel.profile;

public class ProfileSettingsScreenState {
    boolean isDeleteButtonVisible_;
    boolean isSaveButtonVisible_;
    boolean isLeftHandButtonVisible_;
    boolean isRightHandButtonVisible_;

    public ProfileSettingsScreenState(boolean isDeleteButtonVisible, boolean isSaveButtonVisible, boolean isLeftHandButtonVisible, boolean isRightHandButtonVisible) {
        this.isDeleteButtonVisible_ = isDeleteButtonVisible;
        this.isSaveButtonVisible_ = isSaveButtonVisible;
        this.isLeftHandButtonVisible_ = isLeftHandButtonVisible;
        this.isRightHandButtonVisible_ = isRightHandButtonVisible;
    }

    /**
     * Leaves every flag at Java's default of false, so nothing reads as visible until set.
     */
    public ProfileSettingsScreenState() {

    }


}
