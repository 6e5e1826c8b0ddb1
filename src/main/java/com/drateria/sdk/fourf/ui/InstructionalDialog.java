/*
 * Instruction dialog for one capture mode. It sets the text and a looping animation clip for
 * thumb, finger or four-finger capture, plays the clip on a TextureView, and reports the user's
 * choice to FourFUIIntegrationWrapper. Next hides the fragment's screen overlay, reports NEXT and
 * dismisses; the cancel button and a back press both go through cancel(), whose listener reports
 * CANCEL and dismisses. The MediaPlayer lives only while the texture surface does: it is built
 * when the surface appears and released when the surface is destroyed or the dialog stops.
 * setUpFourFInstructions must be called before show.
 */
package com.drateria.sdk.fourf.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;

public class InstructionalDialog extends Dialog {
    /**
     * Null whenever no clip is playing; released only through destroy_media_player.
     */
    private MediaPlayer instructionMediaPlayer;

    public InstructionalDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Once the field is null, further calls do nothing.
     */
    private void destroy_media_player() {
        if (this.instructionMediaPlayer != null) {
            this.instructionMediaPlayer.stop();
            this.instructionMediaPlayer.reset();
            this.instructionMediaPlayer.release();
            this.instructionMediaPlayer = null;
        }
    }

    @Override
    public void onStop() {
        // Releases the player before the base stop so playback does not outlive the dialog.
        destroy_media_player();
        super.onStop();
    }

    public void setUpFourFInstructions(final FourFUIFragment fourfFragment, FourFUIInterface.captureMode mode) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The mask is FLAG_FULLSCREEN, so only that flag is set; the others are kept.
        getWindow().setFlags(0xFFFFFFFF, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.drateria_fourf_instructions_fragment);

        // Final and set in every switch branch, so the surface listener below can capture it.
        final int anim_res_id;
        // Runs both for cancel() from the cancel button and for back presses, since the dialog is
        // made cancelable at the end.
        setOnCancelListener(di -> {
            FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.CANCEL);
            dismiss();
        });

        final View buttonnext = getWindow().getDecorView().findViewById(R.id.button_next);
        final View buttonCancel = getWindow().getDecorView().findViewById(R.id.button_Cancel);
        buttonnext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this path hides the fragment's overlay; cancelling leaves it as it
                        // was.
                        fourfFragment.screen_overlay.setVisibility(View.INVISIBLE);
                        FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.NEXT);
                        dismiss();
                    }
                }
        );
        buttonCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                }
        );
        TextView instructionsText = getWindow().getDecorView().findViewById(R.id.tv_instructions);
        ImageView fourImage = getWindow().getDecorView().findViewById(R.id.iv_fingers_together);
        // Thumb and Finger hide the four-finger image. Hand and any unlisted mode fall through to
        // the four-finger clip and leave the image as laid out.
        switch (mode) {
            case Thumb:
                anim_res_id = R.raw.drateria_fourf_animation_thumb;
                instructionsText.setText(R.string.drateria_fourf_instruction_text_thumb);
                fourImage.setVisibility(View.INVISIBLE);
                break;
            case Finger:
                anim_res_id = R.raw.drateria_fourf_animation_finger;
                instructionsText.setText(R.string.drateria_fourf_instruction_text_finger);
                fourImage.setVisibility(View.INVISIBLE);
                break;
            case Hand:
            default:
                anim_res_id = R.raw.drateria_fourf_animation_fourf;
                instructionsText.setText(R.string.drateria_fourf_instruction_text_fourf);
                break;
        }

        TextureView instructional_animation = getWindow().getDecorView().findViewById(R.id.instructional_animation);
        instructional_animation.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                try {
                    // Any earlier player is released first, so a recreated surface does not leave
                    // two players.
                    InstructionalDialog.this.destroy_media_player();
                    // MediaPlayer.create returns null if the clip cannot be opened. The next call
                    // then throws, and the catch below logs the error instead of letting it
                    // propagate.
                    InstructionalDialog.this.instructionMediaPlayer = MediaPlayer.create(fourfFragment.getContext(), anim_res_id);
                    InstructionalDialog.this.instructionMediaPlayer.setSurface(new Surface(surfaceTexture));
                    InstructionalDialog.this.instructionMediaPlayer.setLooping(true);
                    InstructionalDialog.this.instructionMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    // MediaPlayer.create() has already prepared the player, so playback starts right away.
                    InstructionalDialog.this.instructionMediaPlayer.start();
                } catch (Exception e) {
                    System.err.println("Error playing intro video: " + e.getMessage());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The player is released along with its surface; a later surface starts a new one.
                InstructionalDialog.this.destroy_media_player();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        // Uses that style's animations when this window is shown and hidden.
        getWindow().getAttributes().windowAnimations = R.style.Theme_AppCompat_Dialog;

        setCancelable(true);
    }
}
