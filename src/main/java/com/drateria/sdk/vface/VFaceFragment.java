/*
 * Defines the abstract face-capture screen that the engine drives. The engine reports the face
 * box, guidance prompts and blocking prompts as raw ints. The int overloads here post them onto
 * the main looper, resolve them to enum values and pass them to the abstract methods that a
 * concrete fragment implements. In the other direction, the final request and release methods
 * forward user actions to the engine through VFaceIntegrationWrapper. The nested enums hold the
 * integer codes both sides share, and each resolve scans linearly and returns null for an unknown
 * code.
 */
package com.drateria.sdk.vface;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

public abstract class VFaceFragment extends Fragment {
    /**
     * Codes for guidance prompts. Resolve scans all values, so an unknown code such as 99 yields
     * null, and handleUIInstruction(int) passes that null on to the abstract overload unchanged.
     */
    public enum uiInstruction {
        VFaceInstructionBlank(0),
        VFaceInstructionNoFace(1),
        VFaceInstructionMoveAway(2),
        VFaceInstructionMoveCloser(3),
        VFaceInstructionMoveDown(4),
        VFaceInstructionMoveUp(5),
        VFaceInstructionMoveLeft(6),
        VFaceInstructionMoveRight(7),
        VFaceInstructionNeedLevel(8),
        VFaceInstructionNeedFrontal(9),
        VFaceInstructionNeedSteady(10),
        VFaceInstructionNeedBrighter(11),
        VFaceInstructionNeedDarker(12),
        VFaceInstructionNeedSteadyFrontal(13),
        VFaceInstructionNeedHeadShakeHorizontal(14),
        VFaceInstructionNeedUprightPhone(15),
        VFaceInstructionNeedUpwardFacingPhone(16),
        VFaceInstructionProcessing(17),
        VFaceInstructionRemoveSunGlasses(18),
        VFaceInstructionNeedLookLeft(19),
        VFaceInstructionNeedLookRight(20),
        VFaceInstructionNeedLookUp(21),
        VFaceInstructionNeedLookDown(22),
        VFaceInstructionLivenessRetry(23),
        VFaceInstructionObscured(24);
        private final int code;

        uiInstruction(int code) {
            this.code = code;
        }
        public static uiInstruction resolve(int code){
            for(uiInstruction c : values()){
                if(c.code==code){
                    return c;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }
    /**
     * Receives the box as left, top, right and bottom corners, built on the main thread by
     * configureUI(float, float, float, float).
     */
    public abstract void configureUI(RectF r);

    public abstract void dismiss(VFaceFragment.VFaceFinishReason reason);

    public abstract void setShowInstructionScreen(boolean showInstructionScreen);

    public abstract void onReady(OnVFragmentReadyListener mListener);

    public abstract void handleUIInstruction(uiInstruction msg);

    public abstract void processingStarted();
    public abstract void processingFinished();

    public abstract void displayFeaturePoints(float[] xs, float[] ys);

    public abstract void handleBlockingUIInstruction(blockingUserInstruction msg);

    public abstract AspectRatioSafeFrameLayout getPreviewHolder();

    public final void requestCancel() {
        VFaceIntegrationWrapper.requestCancel();
    }

    public final void pause() {
    }

    public final void requestInstructions() {
        VFaceIntegrationWrapper.requestInstructions();
    }

    public final void requestHelp() {
        VFaceIntegrationWrapper.requestHelp();
    }

    public final void resume() {
    }

    /**
     * Tells the engine how the user left a blocking prompt by passing the action's integer code, 0
     * for NEXT and 1 for CANCEL.
     */
    public final void releaseBlockingUI(blockingUserAction action) {
        VFaceIntegrationWrapper.handledBlockingUIInstructionWithAction(action.getCode());
    }

    /**
     * Converts an origin-and-size box into RectF corners. For example, x 10, y 20, w 100, h 50
     * becomes left 10, top 20, right 110, bottom 70. Posting to the main looper lets a caller on
     * any thread reach the UI-bound overload, and the work runs later, after this method has
     * returned.
     */
    public void configureUI(float x, float y, float w, float h) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> configureUI(new RectF(x, y, x + w, y + h)));
    }

    /**
     * Each call creates a new Handler on the main looper. The code is resolved inside the posted
     * task, so a code with no match reaches the abstract method as null.
     */
    public void handleUIInstruction(int msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> handleUIInstruction(uiInstruction.resolve(msg)));
    }

    public void handleBlockingUIInstruction(int msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> handleBlockingUIInstruction(blockingUserInstruction.resolve(msg)));
    }
    public enum blockingUserAction {
        NEXT(0),
        CANCEL(1);
        private final int code;

        blockingUserAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Prompts that wait for the user; releaseBlockingUI answers them with a blockingUserAction.
     */
    public enum blockingUserInstruction {
        NONE(0),
        DISPLAY_HELP(1),
        DISPLAY_INSTRUCTIONS(2);
        private final int code;

        blockingUserInstruction(int code) {
            this.code = code;
        }
        public static blockingUserInstruction resolve(int code){
            for(blockingUserInstruction c : values()){
                if(c.code==code){
                    return c;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Outcome codes passed to dismiss; resolve returns null for any code outside 0 to 7.
     */
    public enum VFaceFinishReason {
        SUCCESS_ENROLL(0),
        SUCCESS_AUTHENTICATE(1),
        FAIL_ENROLL(2),
        FAIL_AUTHENTICATE(3),
        FAIL_LIVENESS(4),
        CANCEL(5),
        TIMEOUT(6),
        ERROR(7)
        ;
        private final int code;

        VFaceFinishReason(int code) {
            this.code = code;
        }
        public static VFaceFinishReason resolve(int code){
            for(VFaceFinishReason c : values()){
                if(c.code==code){
                    return c;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }

}
