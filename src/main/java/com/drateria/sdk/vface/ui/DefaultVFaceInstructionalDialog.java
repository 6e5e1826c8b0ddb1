/*
 * Builds a full-screen, title-less dialog with a transparent background that keeps the screen on
 * while shown. Its cancel button cancels the dialog, and the next button's action comes from
 * setOnNextButtonClickListener.
 */
package com.drateria.sdk.vface.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.StyleRes;

/**
 * Default Instructional Dialog for vface activity outlining the steps the user
 * will need to complete for successful vface capture.
 */
public class DefaultVFaceInstructionalDialog extends Dialog {

  private Button mNextBtn;
  private Button mCancelBtn;

  public DefaultVFaceInstructionalDialog(Context context,
    @StyleRes int styleId) {
    super(context, styleId);

    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    setContentView(R.layout.drateria_vface_layout_instructional);

    mNextBtn = getWindow().getDecorView().findViewById(R.id.button_next);

    mCancelBtn = getWindow().getDecorView()
      .findViewById(R.id.button_inst_cancel);
    mCancelBtn.setOnClickListener(v -> cancel());
  }

  /**
   * Each click passes this dialog and the next button's view id as the which argument, and
   * replaces any listener set earlier.
   */
  public void setOnNextButtonClickListener(
    DialogInterface.OnClickListener onClickListener) {
    mNextBtn.setOnClickListener(v -> {
      onClickListener.onClick(DefaultVFaceInstructionalDialog.this, mNextBtn.getId());
    });
  }
}
