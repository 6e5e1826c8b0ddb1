package com.drateria.sdk.vface.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.StyleRes;

/**
 * Help dialog for the vface capture screen; its continue button dismisses it, and the caller's
 * dismiss listener hands control back to the capture.
 */
public class VFaceHelpDialog extends Dialog {

  public VFaceHelpDialog(Context context, @StyleRes int styleId) {
    super(context, styleId);

    // Must come before setContentView; requesting a window feature after content is added throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // A transparent window lets the layout's own background and shape show.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    setContentView(R.layout.drateria_vface_dialog_help);

    // Looked up after setContentView, which has put the layout into the decor view.
    getWindow().getDecorView().findViewById(R.id.btn_continue)
      .setOnClickListener(v -> dismiss());
  }
}
