/*
 * Shows the fallback fingerprint dialog for the FingerprintManager and Samsung Pass paths of
 * BiometricPrompt. newInstance stores the PromptInfo Bundle as fragment arguments, onCreate
 * resolves the error, accent and secondary text colors, and onCreateDialog builds an AlertDialog
 * from the title, subtitle, description and negative-text keys. setErrorMessage recolors the icon
 * and error text, and cancelling the dialog reaches the listener given to setOnCancelListener.
 * setErrorMessage relies on the views that onCreateDialog creates, so it works only after the
 * dialog has been built.
 */
package com.drateria.sdk.biometric;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drateria.sdk.integrations.fingerprint.R;

public class FingerprintDialog extends DialogFragment {
    private int mAccentColor;
    private DialogInterface.OnCancelListener mCanceledListener;
    private int mErrorColor;
    private TextView mErrorMessageView;
    private ImageView mFingerprintIconView;
    private int mTextColor;

    /**
     * Reads a theme attribute as a color through the activity's theme, returning 0 when no color
     * resolves; it calls getActivity, so it works only while the fragment is attached, as it is in
     * onCreate.
     */
    private int getThemedColorFor(int attr) {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(attr, typedValue, true);
        TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, new int[]{attr});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    static FingerprintDialog newInstance(Bundle args) {
        FingerprintDialog fingerprintDialog = new FingerprintDialog();
        fingerprintDialog.setArguments(args);
        return fingerprintDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is not restored when the system recreates the dialog, so it may be null.
        if (this.mCanceledListener != null) {
            this.mCanceledListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 26 the error color comes from the library's color resource instead of the
        // colorError theme attribute.
        if (Build.VERSION.SDK_INT >= 26) {
            this.mErrorColor = getThemedColorFor(android.R.attr.colorError);
        } else {
            this.mErrorColor = getResources().getColor(R.color.drateria_fingerprint_error_color, getActivity().getTheme());
        }
        this.mAccentColor = getThemedColorFor(android.R.attr.colorAccent);
        this.mTextColor = getThemedColorFor(android.R.attr.textColorSecondary);
    }

    /**
     *
     * @param savedInstanceState Activity host instance state
     * @return Fingerprint dialog with passed setup parameters
     */
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(BiometricPrompt.KEY_TITLE));
        View inflate = LayoutInflater.from(builder.getContext()).inflate(R.layout.drateria_fingerprint_authentication_dialog, null);
        TextView textView = inflate.findViewById(R.id.fingerprint_subtitle);
        CharSequence subtitle = getArguments().getCharSequence(BiometricPrompt.KEY_SUBTITLE);
        // An empty or missing subtitle hides its view so the layout collapses; the description
        // below follows the same rule.
        if (TextUtils.isEmpty(subtitle)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(subtitle);
        }
        TextView textView2 = inflate.findViewById(R.id.fingerprint_description);
        CharSequence description = getArguments().getCharSequence(BiometricPrompt.KEY_DESCRIPTION);
        if (TextUtils.isEmpty(description)) {
            textView2.setVisibility(View.GONE);
        } else {
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(description);
        }
        this.mFingerprintIconView = inflate.findViewById(R.id.fingerprint_icon);
        // The icon starts in the accent color; setErrorMessage switches it to the error color, and
        // nothing in this class switches it back.
        this.mFingerprintIconView.setColorFilter(new PorterDuffColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_ATOP));
        this.mErrorMessageView = inflate.findViewById(R.id.fingerprint_error);
        // The button cancels rather than dismisses, so onCancel runs and the registered listener
        // fires, which BiometricPrompt uses to cancel its CancellationSignal.
        builder.setNegativeButton(getArguments().getString(BiometricPrompt.KEY_NEGATIVE_TEXT), (dialog, which) -> {
            dialog.cancel();
        });
        builder.setView(inflate);
        AlertDialog create = builder.create();
        // A touch outside the dialog does not cancel it, so from the dialog itself only the
        // negative button or back can end it.
        create.setCanceledOnTouchOutside(false);
        return create;
    }

    /**
     *
     * @param error Error message to display, i.e. failed attempt, timeout, etc. .
     */
    public void setErrorMessage(CharSequence error) {
        // Works only after onCreateDialog has run; before that both view fields are null.
        this.mErrorMessageView.setText(error);
        this.mErrorMessageView.setTextColor(this.mErrorColor);
        this.mFingerprintIconView.setColorFilter(new PorterDuffColorFilter(this.mErrorColor, PorterDuff.Mode.SRC_ATOP));
    }

    public void setErrorMessage(int stringId) {
        setErrorMessage(getString(stringId));
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.mCanceledListener = onCancelListener;
    }
}
