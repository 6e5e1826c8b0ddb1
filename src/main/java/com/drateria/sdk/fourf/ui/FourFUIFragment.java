/*
 * Runs the screen of a finger and hand capture session. It lays out the camera preview, the
 * distance meters, hint images and a transparent drawing surface, then reacts as the capture
 * pipeline calls the FourFUIInterface methods. Calls such as configureUI, handleUIInstruction and
 * displayRealTimeInformation update shared state that later calls read: the chosen meter views,
 * mCaptureMode, print_to_capture and shouldStayStill. User taps are passed on to static
 * FourFUIIntegrationWrapper requests, and the ready listener is notified once camera permission is
 * held. onReady must come before onStart, indicateForceCaptureAllowed before the view is built,
 * setShowInstructionScreen before the first configureUI, and the other interface methods after
 * initView has run.
 */
package com.drateria.sdk.fourf.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.SupportDefinition;
import com.drateria.sdk.fourf.UICustomization;
import com.drateria.sdk.fourf.onFourFFragmentReadyListener;
import com.drateria.sdk.support.ui.AspectRatioSafeFrameLayout;

public class FourFUIFragment extends Fragment implements FourFUIInterface, SurfaceHolder.Callback {
    private static final String LOGTAG = "FourFUIFragment";

    /**
     * Runs from 0 to 1 and back, forever, to drive the sweep in the processing dialog. It is set
     * up in setupProcessingDialog, started by onProcessingStart and paused by onProcessingStop.
     */
    private final ValueAnimator processing_animator = ValueAnimator.ofFloat(0, 1f);
    /********************* Elements on our layout *********************/
    private AspectRatioSafeFrameLayout cameraLayout;
    // top instructions
    protected TextView instruction_text;
    // left meter
    protected ImageView iv_arrowLeft;
    /**
     * Container of the left distance meter. handleUIInstruction makes the two labels below glow
     * when the target is too close or too far, and displayRealTimeInformation moves the arrow
     * along it.
     */
    protected RelativeLayout rl_meterLeft;
    protected TextView tv_tooFarLeft;
    protected TextView tv_tooCloseLeft;
    // right meter
    protected ImageView iv_arrowRight;
    protected RelativeLayout rl_meterRight;
    protected TextView tv_tooFarRight;
    protected TextView tv_tooCloseRight;
    // picture of hand or finger
    protected ImageView iv_img_finger_hint;
    // indicate which finger
    protected ImageView iv_indicator;
    protected TextView tv_indicator;
    private ImageView iv_focus_icon;
    // dialog
    private Dialog processing_dialog;
    protected Dialog retry_dialog;
    /**
     * Passed to setRotation on the message dialog box in handleBlockingUIInstruction and dismiss,
     * so the value is in degrees. While it stays 0, those dialogs are drawn unrotated.
     */
    protected float dialog_orientation = 0; // for rotated UI
    /**
     * Set by configureUI as the negation of print_to_capture.isLeftHand().
     */
    public boolean usingRightHand;
    /**
     * Shown only when allowForceCapture was already true when initView ran. Once checked it is
     * disabled until onImageAcceptance unchecks it and enables it again.
     */
    protected ToggleButton btn_toggle_force_capture;
    /**
     * Pulses the focus icon between half and full scale while a picture is being taken.
     */
    private final ValueAnimator focus_animator = ValueAnimator.ofFloat(0.5f, 1f);
    /********************* Android UI *********************/
    public RelativeLayout screen_overlay; // makes screen semi-transparent during processing or instructions
    /**
     * configureUI shows or hides this through set_visible and set_invisible, according to its
     * isToggleVisible argument.
     */
    protected LayoutSwitchHand l_switch_hand; // hand switch button
    protected ImageView iv_close; // cancel button
    protected ImageView iv_help; // help button

    /********************* Current state of screen *********************/
    private volatile boolean surfaceAvailable = false;
    /**
     * Null until the first configureUI call. handleUIInstruction compares against it, and the
     * instruction and help dialogs receive it.
     */
    protected captureMode mCaptureMode;
    /**
     * Left as HAND_LEFT until configureUI supplies the real target.
     */
    protected printToCapture print_to_capture = printToCapture.HAND_LEFT;
    /**
     * Makes the choice between showing instructions and hiding the overlay happen only on the
     * first configureUI call.
     */
    private boolean isConfigureFirstTime = true;

    /********************* Helper values for overriding this Fragment *********************/
    protected ImageView iv_arrowChosen;
    protected RelativeLayout rl_meterChosen;
    /**
     * The holder of the ROI drawing surface. The surface callbacks replace it with whatever holder
     * they are given.
     */
    private SurfaceHolder roisSurfaceHolder;
    protected TextView tv_tooCloseChosen;
    protected TextView tv_tooFarChosen;
    /**
     * Set in handleUIInstruction for Yes and Wait, and read in displayRealTimeInformation to
     * choose between the green and the red blob colour.
     */
    private boolean shouldStayStill = false; // variable which indicates we need to show green circles
    
    /**
     * Cleared to null after a ready notification, so later onStart calls do not notify again.
     */
    private onFourFFragmentReadyListener mOnFourFFragmentReadyListener;

    /**
     * Counts processing starts minus stops. The processing dialog is dismissed only when this
     * count has dropped to zero or below when the delayed check runs.
     */
    private int processing_counter = 0; //keep track of the number of processing images coming in
    /**
     * True from the first onProcessingStart until the delayed stop check dismisses the dialog.
     * Further starts in that span add to the counter without showing the dialog again.
     */
    private boolean showing_processing = false;
    private boolean shouldShowInstructionScreen = false;
    /**
     * Read only in initView, so it has effect only when indicateForceCaptureAllowed ran before the
     * view was created.
     */
    private boolean allowForceCapture = false;
    /**
     * Created in initView on the main looper. Posting to it makes dialog and animator work run on
     * the main thread. Methods that post to it must therefore not be called before initView.
     */
    private Handler mainHandler;

    /**
     * Registered as a field initializer, because registerForActivityResult has to be called before
     * the fragment is created. The callback receives the user's answer to the system camera
     * permission prompt.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        // On a grant, notify the ready listener once and drop it, the same way
                        // onStart does when the permission is already held.
                        if (granted) {
                            if (mOnFourFFragmentReadyListener != null) {
                                mOnFourFFragmentReadyListener.onFourFFragmentReady();
                                mOnFourFFragmentReadyListener = null;
                            }
                        } else {
                            // See if we get a shouldShowRequestPermissionRationale dialog when denying the camera permission
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                                // If the system says a rationale should be shown, explain the need
                                // and offer to ask again. Otherwise the user is sent toward the
                                // app settings screen instead.
                                showCameraPermissionRationaleDialog();
                            } else {
                                showPermissionSettingsDialog();
                            }
                        }
                    });

    /********************* Fragment overrides *********************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment itself attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.drateria_fourf_capture_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only runs when onReady registered a listener beforehand. Once that listener has been
        // notified and cleared, later starts skip the check.
        if (mOnFourFFragmentReadyListener != null) {
            // Check if camera permission has been granted and, if so, notify the listener right away
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mOnFourFFragmentReadyListener.onFourFFragmentReady();
                mOnFourFFragmentReadyListener = null;
            } else {

                // See if we get the 'shouldShowRequestPermissionRationale' dialog when denying the camera permission
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                    // Otherwise the rationale dialog is shown first, and only its positive button
                    // launches the request; with no rationale needed, the system prompt is
                    // launched directly.
                    showCameraPermissionRationaleDialog();
                } else {
                    // ask the system for the camera permission
                    cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView throws IllegalArgumentException when a required view id is missing from the
        // layout. That exception is caught here as a RuntimeException and reported as a failure.
        // The listener is used without a null check, so onReady must have been called before the
        // view is created.
        try {
            initView(view);
        } catch (RuntimeException e) {
            mOnFourFFragmentReadyListener.onFourFFragmentFail();
            mOnFourFFragmentReadyListener = null;
        }
    }

    /********************* Make the View and UI *********************/
    protected void initView(View v) {
        // Bound to the main looper so that later posts run on the UI thread.
        mainHandler = new Handler(requireContext().getMainLooper());

        // findViewById returns null for an id the inflated layout lacks. Every lookup below is
        // checked in one condition before any view is used.
        cameraLayout = v.findViewById(R.id.camera_preview);
        // top instructions
        instruction_text = v.findViewById(R.id.tv_instruction);
        // left meter
        iv_arrowLeft = v.findViewById(R.id.iv_arrowLeft);
        rl_meterLeft = v.findViewById(R.id.rl_meterLeft);
        tv_tooFarLeft = v.findViewById(R.id.tv_tooFarLeft);
        tv_tooCloseLeft = v.findViewById(R.id.tv_tooCloseLeft);
        // right meter
        iv_arrowRight = v.findViewById(R.id.iv_arrowRight);
        rl_meterRight = v.findViewById(R.id.rl_meterRight);
        tv_tooFarRight = v.findViewById(R.id.tv_tooFarRight);
        tv_tooCloseRight = v.findViewById(R.id.tv_tooCloseRight);
        // picture of hand or finger
        iv_img_finger_hint = v.findViewById(R.id.img_finger_hint);
        // indicate which finger
        iv_indicator = v.findViewById(R.id.iv_indicator);
        tv_indicator = v.findViewById(R.id.tv_indicator);
        iv_focus_icon = v.findViewById(R.id.iv_focus_icon);
        // Android UI
        screen_overlay = v.findViewById(R.id.screen_overlay);
        l_switch_hand = v.findViewById(R.id.l_switch_hand);
        iv_close = v.findViewById(R.id.iv_close);
        iv_help = v.findViewById(R.id.iv_help);
        btn_toggle_force_capture = v.findViewById(R.id.btn_toggle_force_capture);


        /** Requirement checks **/
        // Check if all elements are there to use this fragment well
        if (
                cameraLayout == null ||
                        instruction_text == null ||
                        iv_arrowLeft == null ||
                        rl_meterLeft == null ||
                        tv_tooFarLeft == null ||
                        tv_tooCloseLeft == null ||
                        iv_arrowRight == null ||
                        rl_meterRight == null ||
                        tv_tooFarRight == null ||
                        tv_tooCloseRight == null ||
                        iv_img_finger_hint == null ||
                        iv_indicator == null ||
                        tv_indicator == null ||
                        iv_focus_icon == null ||
                        screen_overlay == null ||
                        l_switch_hand == null ||
                        iv_close == null ||
                        iv_help == null ||
                        btn_toggle_force_capture == null

        ) {
            // A subclass that inflates a different layout must still provide every one of these
            // ids, or the fragment reports failure through onViewCreated.
            throw new IllegalArgumentException("FourF, A UI view could not be found");
        }

        // The listener reacts only when the button is checked. It disables the button so no second
        // request can be made until onImageAcceptance resets it.
        if (allowForceCapture) {
            btn_toggle_force_capture.setVisibility(View.VISIBLE);
            btn_toggle_force_capture.setChecked(false);
            btn_toggle_force_capture.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    btn_toggle_force_capture.setEnabled(false);
                    FourFUIIntegrationWrapper.requestForceCapture();
                }
            });
        }

        //set default
        iv_arrowChosen = iv_arrowLeft;
        // The left meter is the default until setMeter picks a side in configureUI.
        rl_meterChosen = rl_meterLeft;
        tv_tooCloseChosen = tv_tooCloseLeft;
        tv_tooFarChosen = tv_tooFarLeft;

        // The overlay starts visible. configureUI hides it when no instruction screen is wanted,
        // and the dialog helpers hide it when they skip their dialog.
        screen_overlay.setVisibility(View.VISIBLE);

        // The dialogs need the activity and setupFocusAnimation needs iv_focus_icon, so these
        // calls must follow the view lookups above.
        setupProcessingDialog();
        setupRetryDialog();
        setupFocusAnimation();

        // setup holder for drawing the roi's
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The ROI surface is inflated without attaching, then added as a child of the preview
        // layout so it covers the same area as the preview.
        SurfaceView surfaceView = (SurfaceView) inflater.inflate(R.layout.drateria_fourf_roi_surface, cameraLayout, false);
        cameraLayout.addView(surfaceView);
        cameraLayout.setFixedHeight(true);

        // setZOrderOnTop puts the surface above the window contents, and the TRANSPARENT format
        // leaves undrawn pixels see-through, so only the blobs cover the preview.
        surfaceView.setZOrderOnTop(true);
        roisSurfaceHolder = surfaceView.getHolder();
        // Registering the callback here lets surfaceCreated and surfaceDestroyed track whether
        // drawing is possible.
        roisSurfaceHolder.addCallback(this);
        roisSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        
        
        // list button callback
        l_switch_hand.setOnClickListener(v1 -> FourFUIIntegrationWrapper.requestSwitchHand());

        // Close and help only pass the request on. Any resulting screen arrives back through the
        // interface methods.
        iv_close.setOnClickListener(v1 -> FourFUIIntegrationWrapper.requestCancel());

        iv_help.setOnClickListener(v1 -> FourFUIIntegrationWrapper.requestHelp());
    }

    /********************* SurfaceHolder.Callback implementation *********************/
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Detaches the callback from the old holder before attaching it to the holder this call
        // reports, so the fragment follows the current surface.
        if (roisSurfaceHolder != null) {
            roisSurfaceHolder.removeCallback(this);
        }
        roisSurfaceHolder = holder;
        roisSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marks the surface drawable. displayRealTimeInformation draws nothing until this flag is
        // set.
        roisSurfaceHolder = holder;
        roisSurfaceHolder.addCallback(this);
        surfaceAvailable = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this call displayRealTimeInformation stops locking the canvas until a new surface
        // is created.
        surfaceAvailable = false;
    }

    /********************* Helper functions *********************/
    //clear roi's
    private void clear_rois() {
        // lockCanvas returns null when the surface cannot be drawn yet; in that case nothing is
        // cleared.
        Canvas canvas = roisSurfaceHolder.lockCanvas();
        if (canvas == null)
            return;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // CLEAR mode sets every pixel to fully transparent, which removes the blobs of the
        // previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //clear previous drawn stuff
        roisSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    //setup focus animation, pulsates when "take picture" instructions is received
    private void setupFocusAnimation() {
        // Kept hidden until onTakePictureStart shows it.
        iv_focus_icon.setVisibility(View.INVISIBLE);

        // With REVERSE and INFINITE repeats the scale goes 0.5 to 1 in 800 ms, back to 0.5 in
        // another 800 ms, and so on until paused.
        focus_animator.setRepeatMode(ValueAnimator.REVERSE);
        focus_animator.setRepeatCount(ValueAnimator.INFINITE);
        focus_animator.setDuration(800);
        focus_animator.addUpdateListener(animation -> {
            iv_focus_icon.setScaleX((Float) animation.getAnimatedValue());
            iv_focus_icon.setScaleY((Float) animation.getAnimatedValue());
        });
    }

    //setup processing animation, shows while waiting for a result (similar to fingerprint scanning animation)
    private void setupProcessingDialog() {
        // Built once and reused for every processing run. onProcessingStart shows it and
        // onProcessingStop dismisses it.
        processing_dialog = new Dialog(getActivity());
        processing_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        processing_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        processing_dialog.setContentView(R.layout.drateria_fourf_dialog_processing);

        final SlidingImageView fingerprintImage = processing_dialog.findViewById(R.id.processing_fingerprint_image_authenticator);
        final ImageView splashLine = processing_dialog.findViewById(R.id.splash_line_authenticator);
        processing_animator.setRepeatMode(ValueAnimator.REVERSE);
        processing_animator.setRepeatCount(ValueAnimator.INFINITE);
        processing_animator.setDuration(800);
        processing_animator.addUpdateListener(animation -> {
            fingerprintImage.mPercent = (float) animation.getAnimatedValue();
            splashLine.setTranslationX((float) animation.getAnimatedValue() * fingerprintImage.getWidth() - splashLine.getWidth() * 0.5f);
        });
        // Not cancelable, so the back key cannot close it; only onProcessingStop dismisses it.
        processing_dialog.setCancelable(false);
    }

    //display popup showing retry or BAD scan on top of viewfinder
    protected void setupRetryDialog() {
        // Built once. onImageRejection shows it and dismisses it again after a delay.
        retry_dialog = new Dialog(getActivity());
        retry_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        retry_dialog.setCancelable(false);
        retry_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        retry_dialog.setContentView(R.layout.drateria_fourf_dialog_alert);

        WindowManager.LayoutParams lp = retry_dialog.getWindow().getAttributes();
        // The slide style animates the dialog window as it appears and disappears.
        lp.windowAnimations = R.style.drateria_fourf_dialog_slide;

        ImageView imageView = retry_dialog.findViewById(R.id.imageView);
        ImageView imageView2 = retry_dialog.findViewById(R.id.imageView2);

        // Both layers of the error icon pass through UICustomization before they are displayed.
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_error_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_error_foreground, null)));

        TextView tv_mainText = retry_dialog.findViewById(R.id.tv_mainText);
        tv_mainText.setText(R.string.drateria_fourf_try_again);
    }

    /**
     * Dismisses both reusable dialogs, then finishes the host activity. The null checks let this
     * run before the dialogs exist or after the fragment has lost its activity.
     */
    protected void FourFUIFinish() { // finish the activity and its dialogs
        if (processing_dialog != null) {
            processing_dialog.dismiss();
        }
        if (retry_dialog != null) {
            retry_dialog.dismiss();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Produces the localized "present your" text, a space, then the side and digit text, for
     * example "present your" + " " + right + " " + index for INDEX_RIGHT.
     */
    private String getSwitchHandInstructionString() {
        String retString;
        retString = getString(R.string.drateria_fourf_present_your);
        retString += " " + getDigitDisplayString(print_to_capture);
        return retString;
    }

    /**
     * Puts the side word first, then the digit or hand word, joined by one space. Any value the
     * switch does not list gives an empty string.
     */
    protected String getDigitDisplayString(printToCapture print_to_capture) {
        switch (print_to_capture) {
            case HAND_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_hand);
            case HAND_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_hand);
            case THUMB_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_thumb);
            case THUMB_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_thumb);
            case INDEX_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_index);
            case INDEX_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_index);
            case MIDDLE_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_middle);
            case MIDDLE_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_middle);
            case RING_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_ring);
            case RING_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_ring);
            case LITTLE_LEFT:
                return getString(R.string.drateria_fourf_left) + " " + getString(R.string.drateria_fourf_little);
            case LITTLE_RIGHT:
                return getString(R.string.drateria_fourf_right) + " " + getString(R.string.drateria_fourf_little);
        }
        return "";
    }

    /********************* FourFUIInterface implementation *********************/
    @Override
    public void onReady(onFourFFragmentReadyListener listener) {
        // Stored only. onStart, or the permission callback, later calls it and then clears it.
        mOnFourFFragmentReadyListener = listener;
    }

    @Override
    public void setShowInstructionScreen(boolean shouldShowInstructionScreen) {
        // Consulted only once, during the first configureUI call.
        this.shouldShowInstructionScreen = shouldShowInstructionScreen;
    }

    @Override
    public AspectRatioSafeFrameLayout getPreviewHolder() {
        // Null until initView has run.
        return cameraLayout;
    }

    @Override
    public void setPreviewResolution(int width, int height) {
        // Not needed in the FourFUIFragment
    }

    // recieve or remove (info) UI instructions
    @Override
    public void handleUIInstruction(uiInstruction instruction) {
        // Exceptions in this block are swallowed, so the instruction text below is still updated
        // if an arrow or label cannot be changed.
        try {
            // toggles the left/chosen arrow (depending to show or hide)
            if (instruction == uiInstruction.InvalidROIS
                    || instruction == uiInstruction.FingersTooFarApart
                    || instruction == uiInstruction.FingersHoldApart
                    || instruction == uiInstruction.WrongHand) {
                // These four instructions carry no distance information, so the meter arrow is
                // hidden for them.
                iv_arrowChosen.setVisibility(View.INVISIBLE);
            } else { // show only arrow
                iv_arrowChosen.setVisibility(View.VISIBLE);
            }

            // set to no shadow
            tv_tooCloseChosen.setShadowLayer(0, 0, 0, Color.WHITE);
            tv_tooFarChosen.setShadowLayer(0, 0, 0, Color.WHITE);

            // Too close or too far: the matching label gets a white glow of radius 20 and the
            // arrow turns white. Every other instruction shows the green arrow.
            if (instruction == uiInstruction.RoiTooBig) { //set top indicator to signal the finger is too close
                tv_tooCloseChosen.setShadowLayer(20, 0, 0, Color.WHITE); // give him a white glow
                iv_arrowChosen.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_triangle_white, null));
            } else if (instruction == uiInstruction.RoiTooSmall) { //set bottom indicator to signal the finger needs to be closer
                tv_tooFarChosen.setShadowLayer(20, 0, 0, Color.WHITE); // give him a white glow
                iv_arrowChosen.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_triangle_white, null));
            } else { // normal indication
                iv_arrowChosen.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_triangle_green, null));
            }
        } catch (RuntimeException ignored) {
        }

        // green blobs only while holding still or taking the picture
        shouldStayStill = instruction == uiInstruction.Yes
                || instruction == uiInstruction.Wait;

        // Defaults for any instruction the switch does not list: empty text and a hidden indicator
        // image.
        int indicator_res_int = 0;
        String indicator_text = "";
        boolean indicator_visible = false;

        // The position cases map to the opposite move, for example FingersHigh asks the user to
        // move down. Wait and ImageRequestedWaiting both show "hold still".
        switch (instruction) {
            case Wait:
                indicator_text = getString(R.string.drateria_fourf_hold_still);
                break;
            case OutOfFocus:
                indicator_text = getString(R.string.drateria_fourf_out_of_focus);
                break;
            case Yes:
                indicator_text = getString(R.string.drateria_fourf_taking_picture);
                break;
            case RoiTooBig:
                indicator_text = getString(R.string.drateria_fourf_move_away);
                break;
            case RoiTooSmall:
                indicator_text = getString(R.string.drateria_fourf_move_closer);
                break;
            case FingersTooFarApart:
                indicator_text = getString(R.string.drateria_fourf_hold_fingers_together);
                indicator_res_int = R.drawable.drateria_fourf_indicator_hold_together;
                indicator_visible = true;
                break;
            case FingersHoldApart:
                indicator_text = getString(R.string.drateria_fourf_hold_fingers_apart);
                indicator_res_int = R.drawable.drateria_fourf_indicator_hold_apart;
                indicator_visible = true;
                break;
            case FingersHigh:
                indicator_text = getString(R.string.drateria_fourf_move_down);
                break;
            case FingersLow:
                indicator_text = getString(R.string.drateria_fourf_move_up);
                break;
            case FingersFarLeft:
                indicator_text = getString(R.string.drateria_fourf_move_right);
                break;
            case FingersFarRight:
                indicator_text = getString(R.string.drateria_fourf_move_left);
                break;
            case ImageRequestedWaiting:
                indicator_text = getString(R.string.drateria_fourf_hold_still);
                break;
            case InvalidROIS:
                indicator_text = getString(R.string.drateria_fourf_searching);
                break;
            case WrongHand:
                indicator_text = getString(R.string.drateria_fourf_switch_hand);
                indicator_res_int = R.drawable.drateria_fourf_wrong_hand;
                indicator_visible = true;
                break;
        }

        instruction_text.setText(indicator_text);
        try {
            // Indicator images are shown only in hand modes. In thumb or finger modes the image
            // set by setIndicatorImage in configureUI stays as it is.
            if (mCaptureMode == captureMode.Hand || mCaptureMode == captureMode.AgentHand) {
                if (indicator_visible) {
                    iv_indicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(), indicator_res_int, null));
                    iv_indicator.setVisibility(View.VISIBLE);

                    // The drawings are for the left hand; a scale of -1 mirrors them for the right
                    // hand.
                    if (print_to_capture.isLeftHand()) {
                        iv_indicator.setScaleX(1);
                    } else {
                        iv_indicator.setScaleX(-1);
                    }
                } else {
                    iv_indicator.setVisibility(View.INVISIBLE);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    //let the animator know that an image is coming in to be processed.
    @Override
    public void onProcessingStart() {
        // The count grows on every call, even when the dialog is already showing, so overlapping
        // starts need the same number of stops.
        processing_counter++;
        if (showing_processing) {  //ignore if animation is already showing
            return;
        }
        showing_processing = true;
        // Showing the dialog and starting the animator are posted to the main handler, so they run
        // on the UI thread whatever thread called this.
        mainHandler.post(() -> {
            try {
                if (processing_dialog != null && processing_animator != null) {
                    processing_animator.start();
                    processing_dialog.show();
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    @Override
    public void onProcessingStop() {
        // The decrement happens at once, but the check runs 300 ms later. Example: start, start,
        // stop leaves 1, so the dialog stays; a further stop brings 0 and the dialog is dismissed.
        // A start within the 300 ms window also keeps it open.
        processing_counter--;
        mainHandler.postDelayed(() -> {
            if (processing_counter > 0) return;
            showing_processing = false;
            try {
                if (processing_animator != null) {
                    processing_animator.pause();
                }
                if (processing_dialog != null) {
                    processing_dialog.dismiss();
                }
            } catch (RuntimeException ignored) {

            }
        }, 300);
    }

    @Override
    public void onImageRejection() {
        // The blobs are cleared on the calling thread at once. The retry dialog is shown on the
        // main thread and dismissed 1500 ms later.
        clear_rois();
        mainHandler.post(() -> {
            if (retry_dialog != null) {
                retry_dialog.show();
            }
            mainHandler.postDelayed(() -> {
                if (retry_dialog != null) {
                    retry_dialog.dismiss();
                }
            }, 1500);
        });
    }

    @Override
    public void onImageAcceptance() {
        mainHandler.post(() -> {
            // Re-arms force capture: the button is unchecked and can be pressed again for the next
            // image.
            btn_toggle_force_capture.setChecked(false);
            btn_toggle_force_capture.setEnabled(true);
            try {
                // Vibrates for 300 ms. Failures such as a SecurityException when vibration is not
                // permitted are ignored.
                Vibrator vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            } catch (RuntimeException ignored) {
            }
        });
    }

    @Override
    public void onTakePictureStart() {
        mainHandler.post(() -> {
            try {
                if (focus_animator != null) {
                    // Starts the pulse and makes the focus icon visible.
                    focus_animator.start();
                    iv_focus_icon.setVisibility(View.VISIBLE);

                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    @Override
    public void onTakePictureStop() {
        // After 50 ms the pulse is paused and the focus icon hidden.
        mainHandler.postDelayed(() -> {
            try {
                if (focus_animator != null) {
                    focus_animator.pause();
                }
                iv_focus_icon.setVisibility(View.INVISIBLE);
            } catch (RuntimeException ignored) {
            }
        }, 50);
    }

    @Override
    public void indicateForceCaptureAllowed() {
        // Read only by initView, so calls made after the view exists do not show the button.
        allowForceCapture = true;
    }


    //show dialog on top of screen
    @Override
    public void handleBlockingUIInstruction(blockingUIInstruction blocking_instruction) {

        // Instructions and help open their own dialogs and return. Every other kind builds the
        // message dialog below.
        if (blocking_instruction == blockingUIInstruction.DISPLAY_INSTRUCTIONS) {
            displayInstructionDialog(mCaptureMode);
            return;
        } else if (blocking_instruction == blockingUIInstruction.DISPLAY_HELP) {
            displayHelpDialog(mCaptureMode);
            return;
        }

        try {
            // A new dialog is built for each call. It cannot be cancelled, so only its NEXT button
            // closes it.
            final Dialog dialog = new Dialog(getContext());
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.drateria_fourf_dialog_message);

            TextView tv_mainText = dialog.findViewById(R.id.tv_mainText);
            TextView tv_smallMessage = dialog.findViewById(R.id.tv_smallMessage);
            View button_cancel = dialog.findViewById(R.id.button_cancel);
            Button button_next = dialog.findViewById(R.id.button_next);
            ImageView imageView = dialog.findViewById(R.id.imageView);
            ImageView imageView2 = dialog.findViewById(R.id.imageView2);
            View lineAcross = dialog.findViewById(R.id.lineAcross2);
            LinearLayout ll_dialog_box = dialog.findViewById(R.id.ll_dialog_box);
            button_next.setText(R.string.drateria_fourf_next);
            // NEXT closes the dialog and then reports the user's answer, which lets the pipeline
            // continue.
            button_next.setOnClickListener(v -> {
                if (dialog != null) dialog.dismiss();
                FourFUIIntegrationWrapper.handledBlockingUIInstruction(UserAction.NEXT);
            });

            ll_dialog_box.setRotation(dialog_orientation); // dialog orientation set from orientation handler

            // Only one button is shown, so the cancel button and its divider are hidden and NEXT
            // gets weight 2 to fill the row.
            button_cancel.setVisibility(View.GONE);
            lineAcross.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button_next.getLayoutParams();
            lp.weight = 2;
            button_next.setLayoutParams(lp);

            // Each case fills the texts and images and calls show. A value with no case here
            // leaves the dialog unshown and reports nothing.
            switch (blocking_instruction) {

                case INTERNAL_MISMATCH:
                    final_INTERNAL_MISMATCH(tv_mainText, imageView, imageView2, dialog);
                    break;

                case SWITCH_CAPTURE_TARGET:
                    final_SWITCH_CAPTURE_TARGET(tv_mainText, tv_smallMessage, imageView, imageView2, dialog);
                    break;

                case ENROLLMENT_STEP2_OF_2:
                    final_ENROLLMENT_STEP2_OF_2(tv_mainText, imageView, imageView2, dialog);
                    break;

                case ENROLLMENT_STEP2_OF_3:
                    final_ENROLLMENT_STEP2_OF_3(tv_mainText, imageView, imageView2, dialog);
                    break;

                case ENROLLMENT_STEP3_OF_3:
                    final_ENROLLMENT_STEP3_OF_3(tv_mainText, imageView, imageView2, dialog);
                    break;
            }
        } catch (RuntimeException ignored) {
            FourFUIIntegrationWrapper.handledBlockingUIInstruction(UserAction.NEXT); //NOTE: Assumption we want to continue if there is an unexpected RuntimeException
        }
    }

    /**
     * Applies a new capture target: it updates the mode, hand and meters, then sizes the preview
     * zoom and the hint image from sensor_roi. The centre arithmetic treats sensor_roi as
     * fractions of the preview, with 0.5 at the middle. Any RuntimeException or OutOfMemoryError
     * cancels the capture through the wrapper.
     */
    @Override
    public void configureUI(captureMode mode, @NonNull printToCapture print_to_capture, RectF sensor_roi, boolean isToggleVisible) {
        try {
            // Removes blobs left from the previous target before the new one is set up.
            clear_rois();
            usingRightHand = !print_to_capture.isLeftHand();
            mCaptureMode = mode;
            this.print_to_capture = print_to_capture;

            // First call only: either ask the pipeline for the instruction screen or hide the
            // overlay straight away.
            if (isConfigureFirstTime) {
                isConfigureFirstTime = false;
                if (shouldShowInstructionScreen) {
                    // This method displays the initial instructions to the user and asks for a response
                    FourFUIIntegrationWrapper.requestInstructions();
                } else {
                    // If instruction screen should not be shown, will hide the instructional overlay
                    screen_overlay.setVisibility(View.INVISIBLE);
                }
            }

            if (isToggleVisible) {
                // Tells the switch button which hand is current before it is shown.
                l_switch_hand.isLeftHand(print_to_capture.isLeftHand());
                l_switch_hand.set_visible();
            } else {
                l_switch_hand.set_invisible();
            }

            // A force capture still checked, not yet reset by onImageAcceptance, is requested
            // again for the new target.
            if (btn_toggle_force_capture.isChecked()) {
                FourFUIIntegrationWrapper.requestForceCapture();
            }

            setMeter(mode, print_to_capture);
            setIndicator(print_to_capture);

            float scale = 1;

            // Hand modes zoom the preview until the ROI height reaches half the preview: scale =
            // max(0.5 / height, 1). A height of 0.25 gives a scale of 2, while a height of 0.6
            // gives 1, so the preview never shrinks. Without preview zoom support the scale stays
            // 1.
            if (mode == captureMode.Hand || mode == captureMode.AgentHand) {

                float ratio = sensor_roi.height();

                float roiSize = 0.5f;

                scale = Math.max(roiSize / ratio, 1);

                scale = SupportDefinition.canPreviewZoom() ? scale : 1;

                cameraLayout.setScaleX(scale);
                cameraLayout.setScaleY(scale);

                float sizeHint = 1;

                // useMitten selects which guide image and which base size divide the ROI height
                // below.
                if (useMitten()) {
                    iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_mitten, null));
                    sizeHint = 0.19166666f;
                } else {
                    iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_finger_guide, null));
                    sizeHint = 0.15f;
                }

                // The hint scale is the zoomed ROI height over the guide's base size. Example:
                // height 0.25, scale 2 and the finger guide's 0.15 give 0.5 / 0.15, about 3.33.
                sizeHint = (ratio * scale) / sizeHint;

                // A negative X scale mirrors the guide for the right hand.
                iv_img_finger_hint.setScaleX(print_to_capture.isLeftHand() ? sizeHint : -sizeHint);
                iv_img_finger_hint.setScaleY(sizeHint);

                // Moves the hint from the layout centre to the ROI centre, multiplied by the zoom
                // because the preview scales about its centre. Example: centerY 0.6, scale 2 and
                // height 1000 give (0.1 × 2 × 1000) = 200 px down.
                iv_img_finger_hint.setTranslationY((float) ((sensor_roi.centerY() - 0.5) * scale * cameraLayout.getHeight()));
                iv_img_finger_hint.setTranslationX((float) ((sensor_roi.centerX() - 0.5) * scale * cameraLayout.getWidth()));

            } else if (mode == captureMode.Thumb) {

                // Thumb mode zooms so the ROI fills at least 0.3 of the height and sizes the guide
                // against 0.16, without mirroring for either hand.
                iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_digit_portrait_guide, null));

                float ratio = sensor_roi.height();

                float roiSize = 0.3f;

                scale = Math.max(roiSize / ratio, 1);

                scale = SupportDefinition.canPreviewZoom() ? scale : 1;

                cameraLayout.setScaleX(scale);
                cameraLayout.setScaleY(scale);

                float sizeHint = 1;

                sizeHint = (ratio * scale) / 0.16f;

                iv_img_finger_hint.setScaleX(sizeHint);
                iv_img_finger_hint.setScaleY(sizeHint);

                iv_img_finger_hint.setTranslationY((float) ((sensor_roi.centerY() - 0.5) * scale * cameraLayout.getHeight()));
                iv_img_finger_hint.setTranslationX((float) ((sensor_roi.centerX() - 0.5) * scale * cameraLayout.getWidth()));

            } else if (mode == captureMode.Finger || mode == captureMode.AgentFinger) {

                iv_img_finger_hint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_digit_landscape_guide, null));

                float ratio = sensor_roi.height();

                // Finger modes aim for 0.75 / 5 = 0.15. Example: an ROI height of 0.1 gives a
                // scale of 1.5 and a hint size of 0.15 / 0.075 = 2.
                float roiSize = 0.75f / 5;

                scale = Math.max(roiSize / ratio, 1);

                scale = SupportDefinition.canPreviewZoom() ? scale : 1;

                cameraLayout.setScaleX(scale);
                cameraLayout.setScaleY(scale);

                float sizeHint = 1;

                sizeHint = (ratio * scale) / 0.075f;

                iv_img_finger_hint.setScaleX(print_to_capture.isLeftHand() ? sizeHint : -sizeHint);
                iv_img_finger_hint.setScaleY(sizeHint);

                iv_img_finger_hint.setTranslationY((float) ((sensor_roi.centerY() - 0.5) * scale * cameraLayout.getHeight()));
                iv_img_finger_hint.setTranslationX((float) ((sensor_roi.centerX() - 0.5) * scale * cameraLayout.getWidth()));
            }
        }
        catch (RuntimeException | OutOfMemoryError e) {
            // A failure anywhere in the setup cancels the capture instead of leaving a
            // half-configured screen.
            FourFUIIntegrationWrapper.requestCancel();
        }
    }

    /**
     * Called with each analysed frame. It moves the meter arrow by (int)(gap_fill_percentage ×
     * meter height × 0.102); for example 10 and 500 give 510 px. It then redraws the blobs when
     * useBlobs allows, the surface exists and a canvas can be locked.
     */
    @Override
    public void displayRealTimeInformation(RectF[] rois, float gap_fill_percentage) {

        if (useMeter()) {
            try {
                iv_arrowChosen.setTranslationY((int) (gap_fill_percentage * rl_meterChosen.getHeight() * 0.102f));
            } catch (RuntimeException ignore) {
            }
        }

        // Each early return leaves the previous frame's blobs on the surface.
        if (!useBlobs()) {
            return;
        }

        // only draw when a surface is visible
        if (!surfaceAvailable) {
            return;
        }

        if (roisSurfaceHolder == null) {
            return;
        }

        // lockCanvas returns null when the surface cannot be drawn, so this frame is skipped.
        Canvas canvas = roisSurfaceHolder.lockCanvas();
        if (canvas == null)
            return;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // clear previous drawn stuff
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float height = canvas.getHeight();
        float width = canvas.getWidth();

        Path path = new Path();

        // Green with alpha 150 while holding still or taking the picture, red with alpha 128
        // otherwise.
        if (shouldStayStill) {
            paint.setColor(Color.argb(150, 0, 217, 0));
        } else {
            paint.setColor(Color.argb(128, 153, 0, 0));

        }

        // go through the four rois and draw them as rounded rectangles
        for (int i = 0; i <= 3; i++)
        {
            // The loop reads rois[0] to rois[3], so the array needs at least four entries.
            // Fractional coordinates become pixels by multiplying by the canvas width and height.
            RectF scaled_roi = new RectF(rois[i].left * width, rois[i].top * height, rois[i].right * width, rois[i].bottom * height);
            // A radius of half the shorter side makes the short ends fully round. A 100 × 40
            // rectangle gets radius 20 and becomes a pill.
            float radius = Math.min(scaled_roi.height(), scaled_roi.width()) / 2;
            path.reset();
            path.addRoundRect(scaled_roi, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
        // Posting shows the new frame and releases the canvas taken by lockCanvas above.
        roisSurfaceHolder.unlockCanvasAndPost(canvas);
    }


    /******************** Implementation ********************/
    //set left or right overlay depending on the hand and current state
    protected void setMeter(captureMode mode, @NonNull printToCapture mode2) {
        // Hides both arrows and both meters. When useMeter is true it then points the chosen
        // fields at the hand's side and shows only that meter's container; arrow visibility is
        // left to handleUIInstruction.
        try {
            iv_arrowRight.setVisibility(View.INVISIBLE);
            rl_meterRight.setVisibility(View.INVISIBLE);
            iv_arrowLeft.setVisibility(View.INVISIBLE);
            rl_meterLeft.setVisibility(View.INVISIBLE);

            if (!useMeter()) {
                // Leave both meters invisible
                return;
            }
            // pick the meter on the side of the hand
            if (mode2.isLeftHand()) {
                //set left meter to be used
                iv_arrowChosen = iv_arrowLeft;
                rl_meterChosen = rl_meterLeft;
                tv_tooCloseChosen = tv_tooCloseLeft;
                tv_tooFarChosen = tv_tooFarLeft;
            } else {
                //set right meter to be used
                iv_arrowChosen = iv_arrowRight;
                rl_meterChosen = rl_meterRight;
                tv_tooCloseChosen = tv_tooCloseRight;
                tv_tooFarChosen = tv_tooFarRight;
            }
            rl_meterChosen.setVisibility(View.VISIBLE);
        } catch (RuntimeException ignored) {
        }
    }

    //sets the picture of which finger to place up front
    protected void setIndicator(printToCapture print_to_capture) {
        // The label appears only for single-digit targets. Hand targets hide it.
        setIndicatorImage(print_to_capture);
        if (print_to_capture.isDigit()) {
            tv_indicator.setVisibility(View.VISIBLE);

            String capturingString = getDigitDisplayString(print_to_capture);

            // Capitalizes only the first character of the display string, for example "left index"
            // becomes "Left index".
            capturingString = capturingString.substring(0, 1).toUpperCase() + capturingString.substring(1);

            tv_indicator.setText(capturingString);
        } else {
            tv_indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks a drawing for a single digit, mirrored for the right hand. HAND_LEFT, HAND_RIGHT and
     * any other value not listed hide the indicator.
     */
    protected void setIndicatorImage(printToCapture print_to_capture) {
        int indicator_res_int = 0;
        boolean indicator_visible = false;

        switch (print_to_capture) {
            case THUMB_LEFT:
            case THUMB_RIGHT:
                indicator_visible = true;
                indicator_res_int = R.drawable.drateria_fourf_indicator_thumb;
                break;
            case INDEX_LEFT:
            case INDEX_RIGHT:
                indicator_visible = true;
                indicator_res_int = R.drawable.drateria_fourf_indicator_index;
                break;
            case MIDDLE_LEFT:
            case MIDDLE_RIGHT:
                indicator_visible = true;
                indicator_res_int = R.drawable.drateria_fourf_indicator_middle;
                break;
            case RING_LEFT:
            case RING_RIGHT:
                indicator_visible = true;
                indicator_res_int = R.drawable.drateria_fourf_indicator_ring;
                break;
            case LITTLE_LEFT:
            case LITTLE_RIGHT:
                indicator_visible = true;
                indicator_res_int = R.drawable.drateria_fourf_indicator_little;
                break;
        }

        if (indicator_visible) {
            iv_indicator.setImageDrawable(ResourcesCompat.getDrawable(getResources(), indicator_res_int, null));
            iv_indicator.setVisibility(View.VISIBLE);

            if (print_to_capture.isLeftHand()) {
                iv_indicator.setScaleX(1);
            } else {
                iv_indicator.setScaleX(-1);
            }
        } else {
            iv_indicator.setVisibility(View.INVISIBLE);
        }
    }

    //show the instructions dialog, or continue without it when there is no context
    protected void displayInstructionDialog(captureMode mode) {
        // Without a context, the instruction step is reported as done and the overlay hidden, as
        // if the user had closed the dialog.
        Context context = getContext();
        if (context != null) {
            InstructionalDialog instructionalDialog = new InstructionalDialog(context, R.style.Theme_AppCompat_Light_NoActionBar);
            instructionalDialog.setUpFourFInstructions(this, mode);
            instructionalDialog.show();
        } else {
            FourFUIIntegrationWrapper.handledBlockingUIInstruction(UserAction.NEXT);
            screen_overlay.setVisibility(View.INVISIBLE);
        }
    }

    //show the help dialog, or continue without it when there is no context
    protected void displayHelpDialog(captureMode mode) {
        // Same fallback as displayInstructionDialog: report NEXT and hide the overlay when no
        // context is available.
        Context context = getContext();
        if (context != null) {
            HelpDialog helpDialog = new HelpDialog(context, R.style.Theme_AppCompat_Light_NoActionBar);
            helpDialog.setup();
            helpDialog.show();
        } else {
            FourFUIIntegrationWrapper.handledBlockingUIInstruction(UserAction.NEXT);
            screen_overlay.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Subclass hook: returning false keeps both meters hidden and skips the arrow movement.
     */
    protected boolean useMeter() {
        return true;
    }

    /**
     * Subclass hook: returning false stops displayRealTimeInformation before it draws anything.
     */
    protected boolean useBlobs() {
        return true;
    }

    /**
     * Subclass hook: true makes hand modes use the mitten guide and its base size instead of the
     * finger guide.
     */
    protected boolean useMitten() {
        return false;
    }

    /**
     * The positive button launches the system request, whose answer arrives in
     * cameraPermissionLauncher's callback. Cancel reports failure but leaves the listener set.
     */
    private void showCameraPermissionRationaleDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(R.string.drateria_fourf_missing_permissions_explanation)
                .setPositiveButton(R.string.drateria_fourf_grant_permission,
                        (dialog, which) -> cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA))
                .setNegativeButton(R.string.drateria_fourf_cancel,
                        (dialog, which) -> {
                            mOnFourFFragmentReadyListener.onFourFFragmentFail();
                        })
                .show();
    }

    /**
     * Opens the app details settings page for this package. The listener is not cleared, so when
     * the fragment starts again the onStart permission check runs again.
     */
    private void showPermissionSettingsDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage(R.string.drateria_fourf_missing_permissions_message)
                .setPositiveButton(R.string.drateria_fourf_settings,
                        (dialog, which) -> startActivity(new Intent()
                                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", getContext().getPackageName(), null)))
                ).
                setNegativeButton(R.string.drateria_fourf_cancel,
                        (dialog, which) -> {
                            mOnFourFFragmentReadyListener.onFourFFragmentFail();
                        }
                ).show();
    }

    /**
     * Ends the session. SUCCESS_AUTHENTICATE and any reason without its own case finish
     * immediately. The other reasons show a message dialog whose single button finishes the
     * activity, and any exception while building it also finishes.
     */
    @Override
    public void dismiss(FourFUIInterface.FourFFinishReason finishReason) {
        try {
            final Dialog dialog = new Dialog(getContext());
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.drateria_fourf_dialog_message);

            TextView tv_mainText = dialog.findViewById(R.id.tv_mainText);
            TextView tv_smallMessage = dialog.findViewById(R.id.tv_smallMessage);
            View button_cancel = dialog.findViewById(R.id.button_cancel);
            Button button_next = dialog.findViewById(R.id.button_next);
            ImageView imageView = dialog.findViewById(R.id.imageView);
            ImageView imageView2 = dialog.findViewById(R.id.imageView2);
            View lineAcross = dialog.findViewById(R.id.lineAcross2);
            LinearLayout ll_dialog_box = dialog.findViewById(R.id.ll_dialog_box);

            button_next.setText(R.string.drateria_fourf_next);
            button_next.setOnClickListener(v -> {
                if (dialog != null) dialog.dismiss();
                FourFUIFinish();
            });

            ll_dialog_box.setRotation(dialog_orientation); // dialog orientation set from orientation handler

            button_cancel.setVisibility(View.GONE);
            lineAcross.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button_next.getLayoutParams();
            lp.weight = 2;
            button_next.setLayoutParams(lp);

            switch (finishReason) {
                case SUCCESS_ENROLL:
                    // Successful enrolment uses its own helper, which also relabels the button.
                    final_HAND_ENROLLING(tv_mainText, tv_smallMessage, imageView, imageView2, dialog, button_next, button_cancel, lineAcross);
                    break;
                case SUCCESS_AUTHENTICATE:
                    FourFUIFinish();
                    break;
                case SUCCESS_EXPORT:
                    final_HAND_CAPTURE(tv_mainText, tv_smallMessage, imageView, imageView2, dialog);
                    break;
                case FAIL_AUTHENTICATE:
                    final_HAND_AUTHENTICATE_FAILED(tv_mainText, tv_smallMessage, imageView, dialog);
                    break;
                case FAIL_LIVENESS:
                    final_HAND_LIVENESS_FAILED(tv_mainText, tv_smallMessage, imageView, dialog);
                    break;
                case FAIL_ENROLL:
                    final_HAND_ENROLL_FAILED(tv_mainText, tv_smallMessage, imageView, dialog);
                    break;
                case TIMEOUT:
                    final_HAND_ENROLL_TIMEOUT(tv_mainText, tv_smallMessage, imageView, dialog);
                    break;
                case ERROR:
                    final_HAND_ENROLL_ERROR(tv_mainText, tv_smallMessage, imageView, dialog);
                    break;
                default:
                    FourFUIFinish();
                    break;
            }
        } catch (RuntimeException ignored) {
            FourFUIFinish();
        }
    }

    /**
     * Shows the success text and the complete icon in both layers.
     */
    private void final_HAND_CAPTURE(TextView tv_mainText,
                                    TextView tv_smallMessage,
                                    ImageView imageView,
                                    ImageView imageView2,
                                    Dialog dialog) {
        tv_mainText.setText(R.string.drateria_fourf_success);
        tv_smallMessage.setText(R.string.drateria_fourf_capture_complete);
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
        dialog.show();
    }

    /**
     * Failure helpers like this one set only the first image layer; the second keeps whatever the
     * layout defines.
     */
    private void final_HAND_AUTHENTICATE_FAILED(TextView tv_mainText,
                                                TextView tv_smallMessage,
                                                ImageView imageView,
                                                Dialog dialog) {
        tv_mainText.setText(R.string.drateria_fourf_fail_authenticate);
        tv_smallMessage.setText(R.string.drateria_fourf_fingerprint_recognition_failed);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
        dialog.show();
    }

    private void final_HAND_LIVENESS_FAILED(TextView tv_mainText,
                                             TextView tv_smallMessage,
                                             ImageView imageView,
                                             Dialog dialog) {
        tv_mainText.setText(R.string.drateria_fourf_liveness_fail);
        tv_smallMessage.setText(R.string.drateria_fourf_fingerprint_recognition_failed);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
        dialog.show();
    }

    private void final_HAND_ENROLL_FAILED(TextView tv_mainText,
                                           TextView tv_smallMessage,
                                           ImageView imageView,
                                           Dialog dialog) {
        tv_mainText.setText(R.string.drateria_fourf_sorry);
        tv_smallMessage.setText(R.string.drateria_fourf_enrollment_failed);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
        dialog.show();
    }

    private void final_HAND_ENROLL_TIMEOUT(TextView tv_mainText,
                                            TextView tv_smallMessage,
                                            ImageView imageView,
                                            Dialog dialog) {
        tv_mainText.setText(R.string.drateria_fourf_sorry);
        tv_smallMessage.setText(R.string.drateria_fourf_timeout);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
        dialog.show();
    }

    private void final_HAND_ENROLL_ERROR(TextView tv_mainText,
                                          TextView tv_smallMessage,
                                          ImageView imageView,
                                          Dialog dialog) {
        tv_mainText.setText(R.string.drateria_fourf_sorry);
        tv_smallMessage.setText(R.string.drateria_fourf_encountered_error);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_authenticator_error, null));
        dialog.show();
    }

    private void final_HAND_ENROLLING(TextView tv_mainText,
                                      TextView tv_smallMessage,
                                      ImageView imageView,
                                      ImageView imageView2,
                                      Dialog dialog,
                                      Button button_next,
                                      View button_cancel,
                                      View lineAcross) {
        tv_mainText.setText(getString(R.string.drateria_fourf_success_all_scans_complete));
        tv_smallMessage.setText(getString(R.string.drateria_fourf_you_have_completed_enrollment));
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_encrypting_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_encrypting_foreground, null)));

        // The cancel button and divider were already hidden by dismiss; hiding them again here
        // keeps this helper self-contained.
        button_next.setText(getString(R.string.drateria_fourf_ok)); // change the string to say Ok since there is no error
        button_cancel.setVisibility(View.GONE); // remove the cancel button,
        lineAcross.setVisibility(View.GONE); // and line across
        dialog.show();
    }

    /**
     * Shows only the main text and the complete icon. tv_smallMessage keeps the layout's text.
     */
    private void final_ENROLLMENT_STEP2_OF_2(TextView tv_mainText,
                                             ImageView imageView,
                                             ImageView imageView2,
                                             Dialog dialog) {
        tv_mainText.setText(getString(R.string.drateria_fourf_success_first_scan_complete));
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
        dialog.show();
    }

    private void final_ENROLLMENT_STEP2_OF_3(TextView tv_mainText,
                                             ImageView imageView,
                                             ImageView imageView2,
                                             Dialog dialog) {
        tv_mainText.setText(getString(R.string.drateria_fourf_success_first_scan_of_three_complete));
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
        dialog.show();
    }

    private void final_ENROLLMENT_STEP3_OF_3(TextView tv_mainText,
                                             ImageView imageView,
                                             ImageView imageView2,
                                             Dialog dialog) {
        tv_mainText.setText(getString(R.string.drateria_fourf_success_second_scan_of_three_complete));
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
        dialog.show();
    }

    private void final_SWITCH_CAPTURE_TARGET(TextView tv_mainText,
                                              TextView tv_smallMessage,
                                              ImageView imageView,
                                              ImageView imageView2,
                                              Dialog dialog) {
        // The small message names the next target taken from print_to_capture, so it shows the
        // target set by the latest configureUI call.
        tv_mainText.setText(getString(R.string.drateria_fourf_next_change_hands));
        tv_smallMessage.setText(getSwitchHandInstructionString());
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_switch_hand_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_switch_hand_foreground, null)));
        dialog.show();
    }

    private void final_INTERNAL_MISMATCH(TextView tv_mainText,
                                         ImageView imageView,
                                         ImageView imageView2,
                                         Dialog dialog) {
        // Uses the same complete icon as the success dialogs, with the restart text.
        tv_mainText.setText(getString(R.string.drateria_fourf_requires_restart));
        imageView.setImageDrawable(UICustomization.getImageWithBackgroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_background, null)));
        imageView2.setImageDrawable(UICustomization.getImageWithForegroundColor(ResourcesCompat.getDrawable(getResources(), R.drawable.drateria_fourf_complete_foreground, null)));
        dialog.show();
    }
}
