/*
 * Holds the on/off state of the profile screen's biometric switches and hand choice, plus whether
 * settings may be changed, as package-visible flags that ProfileUIInformation reads and sets.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel.profile;

public class ProfileUIBiometricSettings {
    boolean isSettingsChangingAllowed_;
    boolean isRightHandButtonChecked_;

    boolean isPinSwitchChecked_;

    boolean isTouchIDSwitchChecked_;
    boolean isVFaceIDSwitchChecked_;
    boolean isVFaceIDLivenessSwitchChecked_;
    boolean isTouchlessIDSwitchChecked_;
    boolean isTouchlessIDLivenessSwitchChecked_;

    boolean isUsingRightHand_;

    public ProfileUIBiometricSettings() {

    }

    /**
     * Parameters come in a different order from the fields, so callers must pass them as: changing
     * allowed, right-hand checked, TouchlessID, TouchlessID liveness, VFaceID, VFaceID liveness,
     * using right hand, TouchID; the PIN switch is not a parameter and stays false.
     */
    public ProfileUIBiometricSettings(boolean isSettingsChangingAllowed_, boolean isRightHandButtonChecked_, boolean isTouchlessIDSwitchChecked_, boolean isTouchlessIDLivenessSwitchChecked_, boolean isVFaceIDSwitchChecked_, boolean isVFaceIDLivenessSwitchChecked_, boolean isUsingRightHand_, boolean isTouchIDSwitchChecked_) {

        this.isSettingsChangingAllowed_ = isSettingsChangingAllowed_;
        this.isRightHandButtonChecked_ = isRightHandButtonChecked_;
        this.isTouchlessIDSwitchChecked_ = isTouchlessIDSwitchChecked_;
        this.isTouchlessIDLivenessSwitchChecked_ = isTouchlessIDLivenessSwitchChecked_;

        this.isVFaceIDSwitchChecked_ = isVFaceIDSwitchChecked_;
        this.isVFaceIDLivenessSwitchChecked_ = isVFaceIDLivenessSwitchChecked_;

        this.isUsingRightHand_ = isUsingRightHand_;
        this.isTouchIDSwitchChecked_ = isTouchIDSwitchChecked_;

    }


}
