/*
 * Runs the face-capture screen on top of a camera preview. Each uiInstruction from the capture
 * engine is turned into a text string, a looping instruction video, an optional direction arrow
 * and a dimming fade on the preview. Feature points are drawn on a transparent SurfaceView stacked
 * over the preview. Blocking instructions open help or instructional dialogs, which report back
 * through releaseBlockingUI(NEXT). Each onResume first checks camera permission. If it is granted,
 * the fragment shows the instruction dialog or fires the ready listener once; if not, it starts a
 * request or a rationale dialog, guarded by permissionFlowActive. dismiss shows a final result
 * dialog whose Next button finishes the host activity.
 */
package com.drateria.sdk.vface.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;
import com.drateria.sdk.vface.OnVFragmentReadyListener;
import com.drateria.sdk.vface.VFaceFragment;

/**
 * Implements SurfaceHolder.Callback so that the feature-point overlay surface reports its
 * lifecycle into roisSurfaceHolder and surfaceAvailable.
 */
public class DefaultVFaceFragment extends VFaceFragment implements SurfaceHolder.Callback {

    private static final String LOG_TAG = DefaultVFaceFragment.class.getName();

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, which the Activity Result API requires. On a grant this callback does nothing;
     * the granted branch of onResume does the work when the fragment resumes.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (!isGranted) {
                    // After a denial, a true rationale flag means the system will still prompt, so
                    // the user is offered the explanation dialog again.
                    boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    if (shouldShowRequestPermissionRationale) {
                        showPermissionsRationaleDialog();
                    } else {
                        // Permission denied with checking "Do not ask again" - Display notification to manually grant access
                        showPermissionSettingsDialog();
                    }
                }
            });
    /**
     * Set by onReady and cleared right after it fires, either from onResume or from the
     * instruction dialog's Next button, so the listener runs at most once per registration.
     */
    private OnVFragmentReadyListener onReadylistener;
    private Button cancelButton;
    private Button helpButton;
    /**
     * Hosts the camera preview returned by getPreviewHolder and also parents the overlay
     * SurfaceView; configureUI scales it.
     */
    private AspectRatioSafeFrameLayout previewHolder;
    private TextureView videoview;
    /**
     * Wraps the TextureView's SurfaceTexture once it is available; setVideoContent hands it to
     * each new player.
     */
    private Surface videoSurface;
    private TextView instructionText;
    /**
     * Direction arrows; set_direction_indicator hides all four and shows at most one.
     */
    public View indicator_look_left, indicator_look_right, indicator_look_up, indicator_look_down;
    /**
     * Made visible while the instruction dialog is up and hidden again when its Next button is
     * pressed.
     */
    public View blank_all_overlay;

    // Semi-transparent overlay that dims the camera preview
    private View camera_overlay;

    /**
     * Starts null, so the first instruction always loads a video and sets the arrows; after that
     * they are rebuilt only when the instruction changes.
     */
    private VFaceFragment.uiInstruction previousInstruction;
    /**
     * Holds the most recently shown instruction dialog; onPause and VFaceUIFinish dismiss it.
     */
    private DefaultVFaceInstructionalDialog mDialog;
    /**
     * Written by the SurfaceHolder callbacks and read inside the posted drawing runnable; volatile
     * makes each write visible to the thread that reads it.
     */
    private volatile boolean surfaceAvailable = false;
    /**
     * While true, each onResume with camera permission reopens the instruction dialog; its Next
     * button clears the flag.
     */
    private boolean shouldShowInstructionScreen = false;
    /**
     * Only one player exists at a time, because setVideoContent destroys the old one before
     * creating the next.
     */
    private MediaPlayer instructionMediaPlayer;
    private SurfaceHolder roisSurfaceHolder;
    /**
     * Starts true to match the 0.8 alpha that initView gives the overlay; handleUIInstruction
     * animates only when the wanted state differs from this one.
     */
    private Boolean isPreviewDark = true;
    // Set while a permission request or permission dialog is in progress, so onResume does not
    // start another one on top of it.
    private boolean permissionFlowActive = false;

    /**
     * Stops and releases the current instruction video player
     */
    private void destroyVideoPlayer() {
        // stop is called only on a playing player. Nulling the field afterwards makes a second
        // call a no-op.
        if (instructionMediaPlayer != null) {
            if (instructionMediaPlayer.isPlaying()) {
                instructionMediaPlayer.stop();
            }
            instructionMediaPlayer.release();
            instructionMediaPlayer = null;
        }
    }

    /**
     * Maps an instruction to its string resource. Several instructions share a string: the four
     * Move directions all give center_face, NeedFrontal and NeedSteadyFrontal give
     * face_the_camera, and NeedLevel and NeedUprightPhone give phone_up. The instruction must not
     * be null, because switching on a null enum throws.
     */
    public static int resolve_uiInstruction(VFaceFragment.uiInstruction instruction) {
        switch (instruction) {

            case VFaceInstructionBlank:
                return R.string.drateria_vface_instruction_blank;

            case VFaceInstructionNoFace:
                return R.string.drateria_vface_instruction_looking_for_a_face;

            case VFaceInstructionMoveAway:
                return R.string.drateria_vface_instruction_move_away;

            case VFaceInstructionMoveCloser:
                return R.string.drateria_vface_instruction_move_closer;

            case VFaceInstructionMoveUp:
            case VFaceInstructionMoveDown:
            case VFaceInstructionMoveLeft:
            case VFaceInstructionMoveRight:
                return R.string.drateria_vface_instruction_center_face;

            case VFaceInstructionNeedFrontal:
                return R.string.drateria_vface_instruction_face_the_camera;

            case VFaceInstructionNeedLevel:
                return R.string.drateria_vface_instruction_phone_up;

            case VFaceInstructionNeedSteady:
                return R.string.drateria_vface_instruction_stay_still;

            case VFaceInstructionNeedBrighter:
                return R.string.drateria_vface_instruction_too_dim;

            case VFaceInstructionNeedDarker:
                return R.string.drateria_vface_instruction_too_bright;

            case VFaceInstructionNeedSteadyFrontal:
                return R.string.drateria_vface_instruction_face_the_camera;

            case VFaceInstructionNeedHeadShakeHorizontal:
                return R.string.drateria_vface_instruction_turn;

            case VFaceInstructionNeedUprightPhone:
                return R.string.drateria_vface_instruction_phone_up;

            case VFaceInstructionNeedUpwardFacingPhone:
                return R.string.drateria_vface_instruction_phone_down;

            case VFaceInstructionProcessing:
                return R.string.drateria_vface_processing;

            case VFaceInstructionRemoveSunGlasses:
                return R.string.drateria_vface_instruction_remove_sunglasses;

            case VFaceInstructionNeedLookRight:
                return R.string.drateria_vface_instruction_look_right;

            case VFaceInstructionNeedLookLeft:
                return R.string.drateria_vface_instruction_look_left;

            case VFaceInstructionNeedLookUp:
                return R.string.drateria_vface_instruction_look_up;

            case VFaceInstructionNeedLookDown:
                return R.string.drateria_vface_instruction_look_down;

            case VFaceInstructionLivenessRetry:
                return R.string.drateria_vface_instruction_liveness_retry;
        }
        // Enum values not listed above get the blank text.
        return R.string.drateria_vface_instruction_blank;
    }

    /**
     * Only the two phone-orientation instructions and the four Look directions have their own
     * clips; for example NeedLookLeft gives drateria_vface_look_left. Every other instruction, and
     * any unlisted value, gets the black video.
     */
    public static int resolve_ui_video(VFaceFragment.uiInstruction instruction) {
        switch (instruction) {

            case VFaceInstructionBlank:
            case VFaceInstructionNoFace:
            case VFaceInstructionMoveAway:
            case VFaceInstructionMoveCloser:
            case VFaceInstructionMoveUp:
            case VFaceInstructionMoveDown:
            case VFaceInstructionMoveLeft:
            case VFaceInstructionMoveRight:
            case VFaceInstructionNeedFrontal:
            case VFaceInstructionNeedLevel:
            case VFaceInstructionNeedSteady:
            case VFaceInstructionNeedBrighter:
            case VFaceInstructionNeedDarker:
            case VFaceInstructionNeedSteadyFrontal:
            case VFaceInstructionNeedHeadShakeHorizontal:
            case VFaceInstructionProcessing:
            case VFaceInstructionRemoveSunGlasses:
            case VFaceInstructionLivenessRetry:
                return R.raw.drateria_vface_black_video;

            case VFaceInstructionNeedUprightPhone:
                return R.raw.drateria_vface_phone_upwards;

            case VFaceInstructionNeedUpwardFacingPhone:
                return R.raw.drateria_vface_phone_downwards;

            case VFaceInstructionNeedLookLeft:
                return R.raw.drateria_vface_look_left;

            case VFaceInstructionNeedLookRight:
                return R.raw.drateria_vface_look_right;

            case VFaceInstructionNeedLookUp:
                return R.raw.drateria_vface_look_up;

            case VFaceInstructionNeedLookDown:
                return R.raw.drateria_vface_look_down;

        }

        return R.raw.drateria_vface_black_video;
    }

    /**
     * The player created here is released by destroyVideoPlayer the first time setVideoContent
     * runs. The listener's real job is capturing the TextureView's surface.
     */
    private void setUpVideo() {
        instructionMediaPlayer = new MediaPlayer();
        videoview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Only from this point is videoSurface non-null, so players created earlier are
                // given a null surface.
                videoSurface = new Surface(surface);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView that it must not release the
                // SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Releases the previous player and then builds a new looping one for videoRes, bound to the
     * current videoSurface. It registers preparedListener, which sizes the view and starts
     * playback.
     */
    private void setVideoContent(int videoRes) {
        destroyVideoPlayer();

        instructionMediaPlayer = MediaPlayer.create(getContext(), videoRes);
        instructionMediaPlayer.setSurface(videoSurface);
        instructionMediaPlayer.setLooping(true);
        // Scales the video to fill the view, cropping whatever overflows instead of letterboxing.
        instructionMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        instructionMediaPlayer.setOnPreparedListener(preparedListener);
    }

    /**
     * Width is the smaller of the view's current width and 40% of the screen width; height follows
     * the video's aspect ratio. Example: on a 1080 px screen with a 500 px view and a 640x480
     * clip, width = min(500, 432) = 432 and height = (int)(432 × 0.75) = 324.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();

            // Get the width of the screen
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when this runs.
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;

            // Set height and width based on at most 40% of the screen width
            float aspectRatio = (float) videoHeight / (float) videoWidth;
            ViewGroup.LayoutParams layoutParams = videoview.getLayoutParams();
            layoutParams.width = Math.min(videoview.getWidth(), (int) (screenWidth * 0.40f));
            layoutParams.height = (int) (layoutParams.width * aspectRatio);
            videoview.setLayoutParams(layoutParams);

            // Start the video
            mp.start();
        }
    };

    /**
     * Dismissing the help dialog in any way releases the blocking instruction with NEXT, so
     * capture continues.
     */
    private void showHelpDialog() {

        Dialog helpDialog = new VFaceHelpDialog(requireContext(), R.style.Theme_AppCompat_Light_NoActionBar);
        helpDialog.setOnDismissListener(dialog -> releaseBlockingUI(VFaceFragment.blockingUserAction.NEXT));
        helpDialog.show();
    }

    private void showInstructionDialog() {
        // Covers the screen so the preview is hidden while the instructions are shown.
        blank_all_overlay.setVisibility(View.VISIBLE);

        // A new dialog is built on every call and replaces the reference in mDialog.
        mDialog = new DefaultVFaceInstructionalDialog(requireContext(), R.style.Theme_AppCompat_Light_NoActionBar);
        // Before capture, Next fires the ready listener once and clears it, so a later resume does
        // not start capture again; once capture runs, Next releases the native side's instruction.
        mDialog.setOnNextButtonClickListener((dialog, which) -> {
            blank_all_overlay.setVisibility(View.GONE);
            shouldShowInstructionScreen = false;
            if (onReadylistener != null) {
                onReadylistener.onVFragmentReady();
                onReadylistener = null;
            } else {
                releaseBlockingUI(VFaceFragment.blockingUserAction.NEXT);
            }
            dialog.dismiss();
        });
        // Cancelling the dialog reports RESULT_CANCELED to the host and then finishes it; this is
        // skipped if the fragment is already detached.
        mDialog.setOnCancelListener(dialog -> {
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                VFaceUIFinish();
            }
        });

        mDialog.show();
    }

    /**
     * Used when camera access is denied and the system will no longer prompt. The negative button
     * finishes the activity without a result.
     */
    private void showPermissionSettingsDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(R.string.drateria_vface_missing_permissions_message)
                .setPositiveButton(R.string.drateria_vface_settings, (dialog, which) -> {
                    // Check the permission again when returning from settings
                    permissionFlowActive = false;
                    // Open settings to allow permission to be turned on manually for app
                    startActivity(new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", getContext().getPackageName(), null)));
                }).setNegativeButton(R.string.drateria_vface_cancel,
                        (dialog, which) -> {
                            VFaceUIFinish();
                        })
                .show();
    }

    /**
     * The grant button relaunches the request, whose result returns to the
     * cameraPermissionLauncher callback; that callback may show this dialog again.
     */
    private void showPermissionsRationaleDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(R.string.drateria_vface_missing_permissions_explanation)
                .setPositiveButton(R.string.drateria_vface_grant_permission, (dialog, which) ->
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA))
                .setNegativeButton(R.string.drateria_vface_cancel,
                        (dialog, which) -> VFaceUIFinish()).show();
    }

    /*
     * Closes instructions dialog and finishes the activity
     */
    protected void VFaceUIFinish() {
        // mDialog is null if no instruction dialog was ever shown. Dismissing it first keeps it
        // from staying open over a finishing activity.
        if (mDialog != null) mDialog.dismiss();

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void configureUI(RectF hfovRect) {
        // Zooms the preview by 0.6 divided by the rectangle width, but never below 1. Example: a
        // width of 0.4 gives 1.5, while a width of 0.8 gives 0.75, which is clamped to 1.
        float zx = Math.max(0.6f / hfovRect.width(), 1);

        previewHolder.setScaleX(zx);
        previewHolder.setScaleY(zx);
    }

    @Override
    public void dismiss(final VFaceFragment.VFaceFinishReason reason) {
        // Not cancelable, so the Next button is the only way out, and it finishes the activity
        // through VFaceUIFinish.
        final Dialog dialog = new Dialog(getContext());
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.drateria_vface_custom_dialog);

        //Each case shows only a next button, which finishes the activity.
        TextView mainText = dialog.findViewById(R.id.tv_mainText);
        TextView smallMessage = dialog.findViewById(R.id.tv_smallMessage);
        Button cancelButton = dialog.findViewById(R.id.button_cancel);
        Button nextButton = dialog.findViewById(R.id.button_next);
        ImageView image = dialog.findViewById(R.id.imageView);
        View lineAcross = dialog.findViewById(R.id.lineAcross2);

        nextButton.setText(R.string.drateria_vface_next);
        nextButton.setOnClickListener(view -> {
            dialog.dismiss();
            VFaceUIFinish();
        });

        cancelButton.setVisibility(View.GONE);
        lineAcross.setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
        layoutParams.weight = 2;
        nextButton.setLayoutParams(layoutParams);

        // SUCCESS_AUTHENTICATE finishes at once, so the dialog built above is never shown. The
        // failure, timeout and enrollment cases differ only in text and image.
        switch (reason) {
            case SUCCESS_ENROLL:
                mainText.setText(R.string.drateria_vface_enrollment_complete);
                smallMessage.setText(R.string.drateria_vface_encrypting_data);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_vface_encrypting_nq8, null));
                dialog.show();
                break;

            case SUCCESS_AUTHENTICATE:
                this.VFaceUIFinish();
                break;

            case FAIL_AUTHENTICATE:
                mainText.setText(R.string.drateria_vface_fail_authenticate);
                smallMessage.setText(R.string.drateria_vface_recognition_failed);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_vface_error_nq8, null));
                dialog.show();
                break;

            case FAIL_LIVENESS:
                mainText.setText(R.string.drateria_vface_liveness_fail);
                smallMessage.setText(R.string.drateria_vface_recognition_failed);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_vface_error_nq8, null));
                dialog.show();
                break;

            case FAIL_ENROLL:
                mainText.setText(R.string.drateria_vface_sorry);
                smallMessage.setText(R.string.drateria_vface_enrollment_failed);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_vface_error_nq8, null));
                dialog.show();
                break;

            case TIMEOUT:
                mainText.setText(R.string.drateria_vface_sorry);
                smallMessage.setText(R.string.drateria_vface_timeout);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_vface_error_nq8, null));
                dialog.show();
                break;

            case ERROR:
                mainText.setText(R.string.drateria_vface_sorry);
                smallMessage.setText(R.string.drateria_vface_error);
                image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_vface_error_nq8, null));
                dialog.show();
                break;

            // Reasons not listed finish the activity directly, without dismissing mDialog as
            // VFaceUIFinish would.
            default:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void displayFeaturePoints(float[] features_x, float[] features_y) {
        // Drawing is posted to the main looper, so callers may be on any thread. Coordinates are
        // multiplied by the canvas size; for example x = 0.5 on a 1080 px canvas lands at 540 px.
        // features_y must be at least as long as features_x, and the closing line reads index
        // length − 4, so at least four points are needed.
        new Handler(requireContext().getMainLooper()).post(() -> {
            // Checked again on the main thread, because the surface can be destroyed between post
            // and run.
            if (!surfaceAvailable) return;
            if (roisSurfaceHolder == null) return;

            Canvas c = roisSurfaceHolder.lockCanvas();
            // lockCanvas returns null when the surface is not ready; the frame is then dropped.
            if (c == null) return;

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // Clearing to transparent erases the previous frame, so the preview shows through
            // everywhere except the new marks.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            float height = c.getHeight();
            float width = c.getWidth();

            p.setColor(Color.GREEN);
            for (int i = 0; i < features_x.length; i++) {
                if (i >= features_x.length - 4 && i + 1 < features_x.length) {
                    p.setColor(Color.RED);
                    c.drawLine(features_x[i] * width, features_y[i] * height, features_x[i + 1] * width, features_y[i + 1] * height, p);
                }

                c.drawCircle(features_x[i] * width, features_y[i] * height, 5, p);
            }

            // Joins the last point back to the fourth-from-last one, closing the red shape into a
            // quadrilateral.
            c.drawLine(features_x[features_x.length - 1] * width, features_y[features_y.length - 1] * height, features_x[features_x.length - 4] * width, features_y[features_y.length - 4] * height, p);

            roisSurfaceHolder.unlockCanvasAndPost(c);

        });
    }

    @Override
    public void handleBlockingUIInstruction(VFaceFragment.blockingUserInstruction blockingUI) {
        // Help and instruction dialogs release the block later, from their own callbacks. Any
        // other blocking instruction is released at once with NEXT.
        switch (blockingUI) {
            case DISPLAY_HELP:
                showHelpDialog();
                break;

            case DISPLAY_INSTRUCTIONS:
                showInstructionDialog();
                break;

            default:
                releaseBlockingUI(VFaceFragment.blockingUserAction.NEXT);
        }
    }

    @Override
    public void handleUIInstruction(VFaceFragment.uiInstruction instruction) {
        // The video and arrows are swapped only when the instruction changes; the text is set on
        // every call.
        if (previousInstruction != instruction) {
            int videoRes = resolve_ui_video(instruction);
            setVideoContent(videoRes);
            set_direction_indicator(instruction);
        }
        instructionText.setText(resolve_uiInstruction(instruction));
        previousInstruction = instruction;

        // Only these three instructions dim the preview. Example: going from NoFace to MoveCloser
        // gives isDark false against a stored true, so the overlay fades from 0.8 to 0 over 500
        // ms.
        boolean isDark = instruction == VFaceFragment.uiInstruction.VFaceInstructionNeedUpwardFacingPhone
                || instruction == VFaceFragment.uiInstruction.VFaceInstructionNeedUprightPhone
                || instruction == VFaceFragment.uiInstruction.VFaceInstructionNoFace;

        if (isDark != isPreviewDark) {
            Animation animation;
            if (isDark) {
                animation = new AlphaAnimation(0.0f, 0.8f);
                isPreviewDark = true;
            } else {
                animation = new AlphaAnimation(0.8f, 0.0f);
                isPreviewDark = false;
            }
            animation.setDuration(500);
            // fillAfter keeps the final alpha once the animation ends; without it the overlay
            // would snap back after half a second.
            animation.setFillAfter(true);
            camera_overlay.startAnimation(animation);
        }
    }

    /**
     * The arrows must be bound before set_direction_indicator runs. The overlay starts dimmed to
     * match isPreviewDark, and setUpVideo runs last because it needs videoview.
     */
    protected void initView(View rootView) {
        cancelButton = rootView.findViewById(R.id.button_inst_cancel);
        cancelButton.setOnClickListener(view -> requestCancel());

        helpButton = rootView.findViewById(R.id.button_help);
        helpButton.setOnClickListener(view -> requestHelp());

        previewHolder = rootView.findViewById(R.id.previewView);
        instructionText = rootView.findViewById(R.id.uiInstruction);
        blank_all_overlay = rootView.findViewById(R.id.blank_all_overlay);
        indicator_look_left = rootView.findViewById(R.id.indicator_look_left);
        indicator_look_right = rootView.findViewById(R.id.indicator_look_right);
        indicator_look_up = rootView.findViewById(R.id.indicator_look_up);
        indicator_look_down = rootView.findViewById(R.id.indicator_look_down);
        set_direction_indicator(uiInstruction.VFaceInstructionBlank);

        camera_overlay = rootView.findViewById(R.id.camera_overlay);

        // Start with the preview dimmed
        AlphaAnimation animation = new AlphaAnimation(0.8f, 0.8f);
        // A zero-length animation with fillAfter sets the starting alpha immediately.
        animation.setDuration(0);
        animation.setFillAfter(true);
        camera_overlay.startAnimation(animation);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without attaching, then added to previewHolder so that it shares the preview's
        // bounds.
        SurfaceView roisSurface = (SurfaceView) inflater.inflate(R.layout.drateria_vface_roi_surface, previewHolder, false);
        previewHolder.addView(roisSurface);
        // Placing the surface above the window, together with the TRANSPARENT format below, lets
        // drawn points appear over the preview while everything else stays see-through.
        roisSurface.setZOrderOnTop(true);
        roisSurfaceHolder = roisSurface.getHolder();
        roisSurfaceHolder.addCallback(this);
        roisSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        videoview = rootView.findViewById(R.id.vv_animation);
        videoview.setVisibility(View.VISIBLE);
        setUpVideo();
    }

    @Override
    public void onDestroy() {
        // Releases the player and drops the view references; handleUIInstruction and
        // set_direction_indicator dereference these fields, so they must not run after this.
        super.onDestroy();

        destroyVideoPlayer();

        cancelButton = null;
        helpButton = null;
        videoview = null;
        instructionText = null;

        camera_overlay = null;
        blank_all_overlay = null;
        indicator_look_left = null;
        indicator_look_right = null;
        indicator_look_up = null;
        indicator_look_down = null;
        previewHolder = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume reopens the instruction dialog while shouldShowInstructionScreen is still true.
        if (mDialog != null) mDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // The instruction dialog is shown until its Next button is pressed. Otherwise the ready
            // listener is fired at most once.
            if (shouldShowInstructionScreen) {
                showInstructionDialog();
            } else if (onReadylistener != null) {
                onReadylistener.onVFragmentReady();
                onReadylistener = null;
            }
        } else {
            // Before the first request this flag is false, so a first launch goes straight to the
            // system prompt.
            boolean shouldShowRequestPermissionRationale =
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            if (permissionFlowActive) {
                // A request or permission dialog is already in progress.
            } else if (shouldShowRequestPermissionRationale) {
                // The flag is set before any dialog or request, so repeated resumes do not stack
                // prompts. Only the settings button clears it.
                permissionFlowActive = true;
                showPermissionsRationaleDialog();
            } else {
                permissionFlowActive = true;
                // Open the permissions request dialog.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.drateria_vface_fragment_capture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    protected void set_direction_indicator(VFaceFragment.uiInstruction instruction) {
        // All four arrows are hidden first, so any instruction that is not a Look direction leaves
        // none visible.
        indicator_look_left.setVisibility(View.INVISIBLE);
        indicator_look_right.setVisibility(View.INVISIBLE);
        indicator_look_down.setVisibility(View.INVISIBLE);
        indicator_look_up.setVisibility(View.INVISIBLE);

        if (instruction == VFaceFragment.uiInstruction.VFaceInstructionNeedLookLeft) {
            indicator_look_left.setVisibility(View.VISIBLE);
        } else if (instruction == VFaceFragment.uiInstruction.VFaceInstructionNeedLookRight) {
            indicator_look_right.setVisibility(View.VISIBLE);
        } else if (instruction == VFaceFragment.uiInstruction.VFaceInstructionNeedLookDown) {
            indicator_look_down.setVisibility(View.VISIBLE);
        } else if (instruction == uiInstruction.VFaceInstructionNeedLookUp) {
            indicator_look_up.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setShowInstructionScreen(boolean showInstructionScreen) {
        // Takes effect on the next onResume and on no earlier call.
        shouldShowInstructionScreen = showInstructionScreen;
    }

    @Override
    public void onReady(OnVFragmentReadyListener listener) {
        // If this is called after onResume has run, the listener fires on the next resume or from
        // the instruction dialog's Next button.
        onReadylistener = listener;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Points roisSurfaceHolder at the holder that reported the change and registers this
        // callback on it.
        if (roisSurfaceHolder != null)
            roisSurfaceHolder.removeCallback(this);
        roisSurfaceHolder = holder;
        roisSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        roisSurfaceHolder = holder;
        roisSurfaceHolder.addCallback(this);
        // From this point displayFeaturePoints may draw.
        surfaceAvailable = true;
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceAvailable = false;
        // With both fields reset, pending drawing runnables return early instead of locking a dead
        // surface.
        roisSurfaceHolder = null;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // View models built through the default factory receive no creation extras.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public AspectRatioSafeFrameLayout getPreviewHolder() {
        // Null before onViewCreated and after onDestroy.
        return previewHolder;
    }

    /**
     * Empty: the end of processing changes nothing on this screen.
     */
    @Override
    public void processingFinished() {

    }

    /**
     * Empty: the start of processing changes nothing on this screen.
     */
    @Override
    public void processingStarted() {

    }
}
