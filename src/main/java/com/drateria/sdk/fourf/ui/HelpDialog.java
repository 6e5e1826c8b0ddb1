/*
 * Full-screen help dialog over a transparent window that keeps the screen on. Its continue button
 * reports NEXT to FourFUIIntegrationWrapper and closes the dialog.
 */
package com.drateria.sdk.fourf.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.drateria.sdk.fourf.FourFUIIntegrationWrapper;
import com.drateria.sdk.fourf.FourFUIInterface;

public class HelpDialog extends Dialog {

    public HelpDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Call once, before show. requestWindowFeature has to come before setContentView, and the
     * button lookup needs the inflated layout.
     */
    public void setup() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The mask is FLAG_FULLSCREEN, so only that flag is set; the others are kept.
        getWindow().setFlags(0xFFFFFFFF, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.drateria_fourf_dialog_help);
        final View buttonnext = getWindow().getDecorView().findViewById(R.id.btn_continue);
        buttonnext.setOnClickListener(
                view -> {
                    // NEXT is reported before the dialog is dismissed.
                    FourFUIIntegrationWrapper.handledBlockingUIInstruction(FourFUIInterface.UserAction.NEXT);
                    dismiss();
                }
        );
    }
}
