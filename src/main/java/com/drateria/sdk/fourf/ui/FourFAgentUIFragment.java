/*
 * Capture screen chosen in agent mode, with its own layout. On each configureUI call it picks
 * either the landscape or the portrait set of instruction, indicator-image and indicator-text
 * views and stores them in the inherited instruction_text, iv_indicator and tv_indicator fields.
 * Agent finger and hand modes use the landscape set and turn the switch-hand control, instruction
 * text and retry dialog by 90 degrees; other modes use the portrait set at 0 degrees.
 * setIndicatorAgent fills the chosen indicator in place of setIndicator. initView must run before
 * configureUI, since it looks up every view these methods use.
 */
package com.drateria.sdk.fourf.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.FourFUIInterface.captureMode;
import com.drateria.sdk.fourf.FourFUIInterface.printToCapture;

public class FourFAgentUIFragment extends FourFUIFragment	{

    protected TextView tv_indicator_landscape;
    protected TextView tv_indicator_portrait;
	protected ImageView iv_indicator_landscape;
	protected ImageView iv_indicator_portrait;
	protected TextView instruction_text_landscape;
	protected TextView instruction_text_portrait;

	/**
	 * Does nothing here; indicators are set by setIndicatorAgent from configureUI instead.
	 */
	@Override
	protected void setIndicator(FourFUIInterface.printToCapture print) {
		return;
	}
	@Override
	public void configureUI(captureMode mode, printToCapture ftc, RectF guidelines, boolean first_frame) {
		super.configureUI(mode, ftc, guidelines, first_frame);
		// Math.abs drops any mirroring from an earlier call: a scale of -1.0 left by a left-hand
		// capture becomes 1.0 before the new sign is applied.
		float scaleX	= Math.abs(iv_img_finger_hint.getScaleX());
		float scaleY	= Math.abs(iv_img_finger_hint.getScaleY());
		// Both instruction views are hidden so that only the one chosen below is shown again.
		instruction_text_landscape.setVisibility(View.INVISIBLE);
		instruction_text_portrait.setVisibility(View.INVISIBLE);
		if (mode == captureMode.AgentFinger || mode == captureMode.AgentHand) {
			// Mirrors the hint image on both axes for the left hand; it uses the size of the current
			// scale, so repeated calls give the same result.
			iv_img_finger_hint.setScaleX(ftc.isLeftHand() ? -scaleX : scaleX);
			iv_img_finger_hint.setScaleY(ftc.isLeftHand() ? -scaleY : scaleY);
			instruction_text = instruction_text_landscape;
			iv_indicator = iv_indicator_landscape;
			tv_indicator = tv_indicator_landscape;
			// Landscape set: dialogs and labels are turned 90 degrees.
			dialog_orientation = 90.0f;
		} else {
			instruction_text = instruction_text_portrait;
			iv_indicator = iv_indicator_portrait;
			tv_indicator = tv_indicator_portrait;
			dialog_orientation = 0.0f;
		}
		instruction_text.setVisibility(View.VISIBLE);
		setIndicatorAgent(ftc);
		// The same angle goes to the switch-hand control, the instruction text and the retry
		// dialog layout, so all of them read in the chosen orientation.
		l_switch_hand.setRotation(dialog_orientation);
		instruction_text.setRotation(dialog_orientation);
		((LinearLayout) retry_dialog.findViewById(R.id.ll_retry_dialog)).setRotation(dialog_orientation);
	}

	@Override
	protected void initView(View v) {
		super.initView(v);
		// Both landscape and portrait views are looked up here so configureUI can switch between
		// them without further lookups.
		instruction_text_portrait = v.findViewById(R.id.tv_instruction_portrait);
		instruction_text_landscape = v.findViewById(R.id.tv_instruction);
		iv_indicator_landscape = v.findViewById(R.id.iv_indicator);
		iv_indicator_portrait = v.findViewById(R.id.iv_indicator_protrait);
        tv_indicator_landscape = v.findViewById(R.id.tv_indicator);
        tv_indicator_portrait = v.findViewById(R.id.tv_indicator_protrait);
		v.findViewById(R.id.tv_top_bar_text).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        // Fields are cleared after the base teardown. configureUI and setIndicatorAgent must not
        // run after this, as they would read null fields.
        instruction_text_portrait = null;
        instruction_text_landscape = null;
        iv_indicator_portrait = null;
        iv_indicator_landscape = null;
        tv_indicator_portrait = null;
        tv_indicator_landscape = null;
    }

	/**
	 * Must run after configureUI has chosen tv_indicator.
	 */
	protected void setIndicatorAgent(printToCapture print) {
        if (print.isDigit()) {
            // Only the landscape indicator image is turned: 180 degrees for a left-hand digit, 0
            // for a right-hand one.
            if (print.isLeftHand()) {
                iv_indicator_landscape.setRotation(180.0f);
            } else {
                iv_indicator_landscape.setRotation(0.0f);
            }
        }
        setIndicatorImage(print);
		if (print.isDigit()) {
            tv_indicator.setVisibility(View.VISIBLE);
            // Capitalises the first letter, so a string such as "index" becomes "Index". An empty
            // string would make substring(0, 1) throw.
            String desc = getDigitDisplayString(print);
            desc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
            tv_indicator.setText(desc);
        } else {
            // This is most likely overkill but it makes sure that the indicators are hidden
            tv_indicator_portrait.setVisibility(View.INVISIBLE);
            tv_indicator_landscape.setVisibility(View.INVISIBLE);
            iv_indicator_landscape.setVisibility(View.INVISIBLE);
            iv_indicator_portrait.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	protected void setMeter(captureMode mode, printToCapture print) {
		iv_arrowRight.setVisibility(View.INVISIBLE);
		rl_meterRight.setVisibility(View.INVISIBLE);
		iv_arrowLeft.setVisibility(View.INVISIBLE);
		rl_meterLeft.setVisibility(View.INVISIBLE);
		if (!useMeter()) return;
		iv_arrowChosen = iv_arrowRight;
		rl_meterChosen = rl_meterRight;
		tv_tooCloseChosen = tv_tooCloseRight;
		tv_tooFarChosen = tv_tooFarRight;
        // Too-close and too-far labels stay upright for thumbs and are turned 90 degrees for other
        // prints.
        if(print.isThumb()) {
            tv_tooCloseChosen.setRotation(0.0f);
            tv_tooFarChosen.setRotation(0.0f);
        }else{
            tv_tooCloseChosen.setRotation(90.0f);
            tv_tooFarChosen.setRotation(90.0f);
        }
		rl_meterChosen.setVisibility(View.VISIBLE);
		iv_arrowChosen.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty extras mean that view models created through this fragment's default factory get no
	 * arguments or saved-state owner from it.
	 */
	@NonNull
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}

	/**
	 * attachToRoot is false because the fragment system adds the returned view to the container
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.drateria_fourf_agent_layout, container, false);
	}
}
