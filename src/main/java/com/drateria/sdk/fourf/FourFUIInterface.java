/*
 * Declares the states the engine and the screen share and the callbacks the screen implements.
 * printToCapture derives hand side and digit kind only from the spelling of its constant names, so
 * renaming a constant changes what these checks answer.
 */
package com.drateria.sdk.fourf;

import android.graphics.RectF;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

/**
 * The screen the FourF engine drives during a capture: it configures the screen for the print to
 * capture, shows live instructions and finger regions (normalised to 0-1 of the preview), blocks on
 * dialogs until the user answers through FourFUIIntegrationWrapper, and ends with a finish reason.
 */
public interface FourFUIInterface {

    enum uiInstruction {
        InvalidROIS, FingersTooFarApart, FingersHoldApart, WrongHand, RoiTooBig, RoiTooSmall, Yes, Wait,
        OutOfFocus, FingersHigh, FingersLow, FingersFarLeft, FingersFarRight, ImageRequestedWaiting
    }

    /**
     * Shown by the screen while the engine waits; the wait ends when a UserAction is handed back
     * through FourFUIIntegrationWrapper.handledBlockingUIInstruction.
     */
    enum blockingUIInstruction {
        DISPLAY_INSTRUCTIONS, DISPLAY_HELP, INTERNAL_MISMATCH, SWITCH_CAPTURE_TARGET, ENROLLMENT_STEP2_OF_2,
        ENROLLMENT_STEP2_OF_3, ENROLLMENT_STEP3_OF_3
    }

    /**
     * NEXT lets the blocked capture go on and CANCEL abandons it; either is the answer to a
     * blockingUIInstruction.
     */
    enum UserAction {
        NEXT, CANCEL
    }

    enum captureMode {
        Hand, Thumb, Finger, AgentHand, AgentFinger
    }

    enum printToCapture {
        HAND_LEFT, HAND_RIGHT, THUMB_LEFT, THUMB_RIGHT, INDEX_LEFT, INDEX_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT,
        RING_LEFT, RING_RIGHT, LITTLE_LEFT, LITTLE_RIGHT;

        /**
         * True for each constant ending in _LEFT: HAND_LEFT and THUMB_LEFT are both left, while
         * RING_RIGHT is not.
         */
        public boolean isLeftHand() {
            return name().endsWith("_LEFT");
        }

        /**
         * Each constant except HAND_LEFT and HAND_RIGHT counts as a digit, so a thumb is a digit
         * too.
         */
        public boolean isDigit() {
            return !name().startsWith("HAND_");
        }

        /**
         * Only THUMB_LEFT and THUMB_RIGHT start with THUMB_, so only those two answer true.
         */
        public boolean isThumb() {
            return name().startsWith("THUMB_");
        }
    }

    /**
     * The three SUCCESS_ values tell an enrolment, an authentication and an export apart; each
     * other value ends the capture for another reason.
     */
    enum FourFFinishReason {
        SUCCESS_ENROLL, SUCCESS_AUTHENTICATE, SUCCESS_EXPORT, FAIL_AUTHENTICATE, FAIL_LIVENESS, FAIL_ENROLL,
        TIMEOUT, ERROR, CANCEL
    }

    void onReady(onFourFFragmentReadyListener listener);

    void setShowInstructionScreen(boolean shouldShowInstructionScreen);

    AspectRatioSafeFrameLayout getPreviewHolder();

    void setPreviewResolution(int width, int height);

    void handleUIInstruction(uiInstruction instruction);

    void handleBlockingUIInstruction(blockingUIInstruction blocking_instruction);

    void configureUI(captureMode mode, printToCapture print_to_capture, RectF sensor_roi, boolean isToggleVisible);

    void displayRealTimeInformation(RectF[] rois, float gap_fill_percentage);

    void onProcessingStart();

    void onProcessingStop();

    void onImageRejection();

    void onImageAcceptance();

    void onTakePictureStart();

    void onTakePictureStop();

    void indicateForceCaptureAllowed();

    void dismiss(FourFFinishReason finishReason);
}
