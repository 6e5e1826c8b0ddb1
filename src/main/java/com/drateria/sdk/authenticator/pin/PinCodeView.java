/*
 * Provides an on-screen PIN keypad that inflates a layout holding a twelve-key keyboard and a row
 * of indicator dots, keeps typed digits in a string buffer and reports them to a listener. One
 * click listener maps each key's position to a digit, erase or confirm action. Each action edits
 * the buffer, then calls updateViewState to refresh the dots and the visibility of the erase and
 * confirm keys. With a fixed length from setPinLength, reaching that length submits the PIN after
 * 150 ms. With the default of -1, length is unbounded and the confirm key submits it.
 */
package com.drateria.sdk.authenticator.pin;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drateria.sdk.orchestrator.R;

public class PinCodeView extends ConstraintLayout {
    private ViewGroup mKeyboardContainer;
    private LinearLayout mPinCodeContainer;
    private View mEraseKey, mConfirmKey;
    private StringBuilder mPinCode;
    private int mPinCodeMargin;
    /**
     * -1 marks an indefinite length; any other value is the fixed length that triggers automatic
     * submission.
     */
    private int mPinCodeLength = -1;
    private OnPinCodeInsertListener mListener;

    public PinCodeView(Context context) {
        super(context);
        init(null);
    }

    public PinCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public PinCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    /**
     * Must run before any other state method, because updateViewState and setupPinCodeContainer
     * use the views and buffer set up here.
     */
    private void init(@Nullable AttributeSet set) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_pin_code, this, true);

        mKeyboardContainer = findViewById(R.id.keyboard);
        mPinCodeContainer = findViewById(R.id.pin_code_container);
        mEraseKey = findViewById(R.id.key_erase);
        mConfirmKey = findViewById(R.id.key_confirm);

        mPinCode = new StringBuilder();
        mPinCodeMargin = getResources().getDimensionPixelOffset(R.dimen.drateria_passcode_margins);
        OnClickListener digitClickListener = v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Keys are identified by position, so the layout's child order matters: indexes 0-8
            // give digits 1-9 (index 4 gives 5), 9 erases, 10 gives 0 and 11 confirms.
            int childIndex = mKeyboardContainer.indexOfChild(v);

            if(childIndex <= 8) {
                onDigitClick(childIndex + 1);
            } else if (childIndex == 10) {
                onDigitClick(0);
            } else if (childIndex == 9) {
                onEraseClick();
            } else if (childIndex == 11) {
                // The PIN is read when the posted callback runs 150 ms later, not at the moment of
                // the click.
                postDelayed(() -> dispatchPinCodeInserted(), 150);
            }
        };

        for (int i = 0; i < mKeyboardContainer.getChildCount(); i ++) {
            mKeyboardContainer.getChildAt(i).setOnClickListener(digitClickListener);
        }
        
        setupPinCodeContainer();
        updateViewState();
    }

    public void setPinCodeInsertListener(@Nullable OnPinCodeInsertListener listener) {
        this.mListener = listener;
    }

    private void onDigitClick(int digit) {
        // Blocks input once a fixed length is reached; with -1 the buffer length never matches, so
        // input is unbounded.
        if (mPinCode.length() == mPinCodeLength) return;
        mPinCode.append(digit);
        updateViewState();
        // Completing a fixed-length PIN submits it instead of reporting a digit, so with length 4
        // the listener gets three onDigitInsert calls, then onPinCodeInsert.
        if (!isPinLengthIndefinite() && mPinCode.length() == mPinCodeLength) {
            postDelayed(() -> dispatchPinCodeInserted(), 150);
        } else if (mListener != null) {
            mListener.onDigitInsert();
        }
    }

    private void onEraseClick() {
        int lastIndex = mPinCode.length() - 1;
        // Erase on an empty PIN does nothing.
        if (lastIndex >= 0) {
            mPinCode.deleteCharAt(lastIndex);
            updateViewState();
        }
    }

    private void dispatchPinCodeInserted() {
        // With no listener set, the PIN is not delivered anywhere.
        if (mListener != null) {
            mListener.onPinCodeInsert(this, mPinCode.toString());
        }
    }

    private void setupPinCodeContainer() {
        mPinCodeContainer.removeAllViews();
        int size;
        // Indefinite mode draws one activated dot per entered digit; fixed mode draws
        // mPinCodeLength dots for updateViewState to activate.
        if (isPinLengthIndefinite()) {
            size = mPinCode.length();
        } else {
            size = mPinCodeLength;
        }
        for (int i = 0; i < size; i++) {
            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.pin_code_selector);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins go only between dots, so the first one has no start margin.
            if(i > 0) {
                params.setMarginStart(mPinCodeMargin);
            }
            view.setLayoutParams(params);
            view.setActivated(isPinLengthIndefinite());
            mPinCodeContainer.addView(view);
        }
    }

    private void updateViewState() {
        final int pinCodeLength = mPinCode.length();
        if (!isPinLengthIndefinite()) {
            // update PIN indicator
            for (int i = 0; i < mPinCodeContainer.getChildCount(); i++) {
                // Fills dots from the start: length 4 with 2 digits activates dots 0 and 1.
                mPinCodeContainer.getChildAt(i).setActivated(i < pinCodeLength);
            }
        } else {
            // re-evaluate indicator layout based on PIN length
            setupPinCodeContainer();
            // handle confirm
            mConfirmKey.setVisibility(pinCodeLength == 0 ? GONE : VISIBLE);
        }

        // handle erase (backspace)
        mEraseKey.setVisibility(pinCodeLength == 0 ? GONE : VISIBLE);
    }

    private boolean isPinLengthIndefinite() {
        return mPinCodeLength == -1;
    }

    /**
     * Signals a rejected PIN by shaking the keyboard and vibrating for 100 ms, then clears the
     * entry.
     */
    public void invalidatePin() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.veridumid_anim_shake);
        mKeyboardContainer.startAnimation(anim);
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);

        resetPin();
    }

    public void resetPin() {
        mPinCode.setLength(0);
        updateViewState();
    }

    /**
     * Pass -1 for an unbounded length; digits already entered are kept and shown on the rebuilt
     * dots.
     */
    public void setPinLength(int pinCodeLength) {
        mPinCodeLength = pinCodeLength;
        setupPinCodeContainer();
        updateViewState();
    }

    /**
     * onDigitInsert fires for each stored digit that does not complete a fixed-length PIN;
     * onPinCodeInsert receives the whole PIN on completion or confirm.
     */
    public interface OnPinCodeInsertListener {
        void onPinCodeInsert(PinCodeView view, String pinCode);
        void onDigitInsert();
    }
}
