/*
 * A bottom-anchored dialog fragment that shows the certificate prompt's states: PIN entry,
 * certificate choice, an NFC-enable request, progress and success. Each show method changes which
 * views are visible and installs the handler for the confirm button. The handlers set by
 * showUserVerification and showCertificateOptions run once: they switch to progress, pass control
 * to the caller and then clear themselves. The cancel button always goes to the listener given
 * through setOnCancelListener. The show methods touch views bound in onViewCreated, so they may
 * only be called after the view exists.
 */
package com.drateria.sdk.authenticator.certificate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import com.drateria.sdk.authenticator.certificate.securityKey.SecurityKeyCertificate;
import com.drateria.sdk.authenticator.piv.R;
import com.drateria.sdk.log.Timber;

import java.util.Collections;
import java.util.List;

public class CertificateAuthenticatorDialog extends DialogFragment {

    /**
     * Passed as the which argument when the confirm button or the keyboard's Go action fires the
     * current click handler.
     */
    public static final int BUTTON_CONFIRM = 1;
    public static final int BUTTON_CANCEL = 2;
    private Button mCancelButtonView;
    private RecyclerView mCertificateListView;
    private InputMethodManager mInputMethodManager;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private Button mConfirmButtonView;
    private TextView mStatusTextView;
    private EditText mPinInputView;
    private ImageView mIconImageView;
    /**
     * The confirm button's only handler; each show method replaces it, and while it is null a tap
     * on confirm does nothing.
     */
    private DialogInterface.OnClickListener mOnClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private RecyclerViewCertificateItemAdapter mCertificateItemAdapter;
    /**
     * The status text color from the layout, captured before any error tint so that success and
     * help messages can restore it.
     */
    private int mDefaultStatusTextColor;
    /**
     * Resolved in onCreate, from the theme's colorError on API 26 and later and from a package
     * color resource before that.
     */
    private int mErrorColor;

    /**
     * Resolves attr in the activity's theme, then reads it back as a color, falling back to 0 when
     * no color is found. It needs the fragment to be attached, because getActivity() must be
     * non-null. The TypedArray is recycled before returning.
     */
    private int getThemedColorFor(int attr) {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(attr, typedValue, true);
        TypedArray arr = getActivity().obtainStyledAttributes(typedValue.data, new int[]{attr});
        int color = arr.getColor(0, 0);
        arr.recycle();
        return color;
    }

    /**
     * Copies the arguments into a new Bundle, so later changes to the caller's bundle do not reach
     * this fragment.
     */
    public static CertificateAuthenticatorDialog newInstance(Bundle args) {
        Bundle theArguments = new Bundle();
        theArguments.putAll(args);

        CertificateAuthenticatorDialog dialog = new CertificateAuthenticatorDialog();
        dialog.setArguments(theArguments);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Held for the life of the fragment and used by the show listener, the focus listener and
        // the dismiss path to show and hide the keyboard.
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.attr.colorError exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mErrorColor = getThemedColorFor(android.R.attr.colorError);
        } else {
            mErrorColor = getResources().getColor(R.color.drateria_certificate_error_color, getActivity().getTheme());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds the dialog window itself, with this package's style and layout and with the title
        // bar removed.
        final Dialog dialog = new Dialog(getActivity(), R.style.DrateRia_AppTheme_CertificateAuthenticatorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.drateria_certificate_sk_dialog);

        // Copying the current attributes first means only width, height and gravity change: the
        // window spans the full width, wraps its content height and sits at the bottom.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;

        // ADJUST_PAN shifts the window when the keyboard opens, so the focused PIN field stays
        // visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().setAttributes(params);
        // Taps outside do not dismiss the dialog, so the cancel button is the way to abandon the
        // prompt.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener((dialogInterface) -> {
            // Requests the keyboard 100 ms after the dialog shows. This relies on onViewCreated
            // having already bound mPinInputView.
            mPinInputView.postDelayed(() -> {
                mInputMethodManager.showSoftInput(mPinInputView, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        });
        dialog.setOnDismissListener((dialogInterface) -> {
            // Clearing focus triggers the focus listener, which hides the keyboard.
            mPinInputView.clearFocus();
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(inflater.getContext()).inflate(R.layout.drateria_certificate_sk_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mTitleTextView = view.findViewById(R.id.certificate_authenticator_title);
        mDescriptionTextView = view.findViewById(R.id.certificate_authenticator_description);
        mPinInputView = view.findViewById(R.id.security_key_pin_input);
        mIconImageView = view.findViewById(R.id.security_key_icon);
        mStatusTextView = view.findViewById(R.id.status_message);
        // Read at this point, before any show method applies a tint color.
        mDefaultStatusTextColor = mStatusTextView.getCurrentTextColor();
        mConfirmButtonView = view.findViewById(R.id.certificate_authenticator_confirm);
        // Forwards to whatever handler the latest show method installed, with BUTTON_CONFIRM.
        mConfirmButtonView.setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(getDialog(), BUTTON_CONFIRM);
            }
        });
        mCancelButtonView = view.findViewById(R.id.certificate_authenticator_cancel);
        // Calls the listener directly; the dialog itself is not dismissed here.
        mCancelButtonView.setOnClickListener(v -> {
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel(getDialog());
            }
        });
        mCertificateListView = view.findViewById(R.id.certificate_list);
        // Starts with an empty list; showCertificateOptions supplies the rows later.
        mCertificateItemAdapter = new RecyclerViewCertificateItemAdapter(Collections.emptyList());
        mCertificateListView.setAdapter(mCertificateItemAdapter);

        mPinInputView.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Focus drives the keyboard: gaining focus shows it and losing focus hides it.
        mPinInputView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mInputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } else {
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // Go from the keyboard acts as a tap on confirm and is consumed; any other action returns
        // false so it gets default handling.
        mPinInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                mConfirmButtonView.requestFocus();
                mConfirmButtonView.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Hides both buttons and the list, so no further input is possible after success.
     */
    public void showAuthenticationSuccessful() {
        mStatusTextView.setText(R.string.drateria_certificate_authentication_completed);
        mStatusTextView.setTextColor(mDefaultStatusTextColor);
        mStatusTextView.setVisibility(View.VISIBLE);
        mIconImageView.setImageResource(R.drawable.drateria_certificate_ic_success);
        mIconImageView.clearColorFilter();
        mIconImageView.setVisibility(View.VISIBLE);
        mConfirmButtonView.setVisibility(View.GONE);
        mCancelButtonView.setVisibility(View.GONE);
        mCertificateListView.setVisibility(View.GONE);
    }

    /**
     * The selection starts empty because setItems resets it. The confirm handler here runs once:
     * it shows progress, passes the selection to the listener and then clears the list. The PIN
     * field's visibility is left unchanged.
     */
    public void showCertificateOptions(List<SecurityKeyCertificate> results, OnSelectCertificateListener listener) {
        mCertificateItemAdapter.setItems(results);
        mCertificateListView.setVisibility(View.VISIBLE);
        mDescriptionTextView.setText(R.string.drateria_certificate_authenticator_select_certificate_description);
        mDescriptionTextView.setVisibility(View.VISIBLE);
        mConfirmButtonView.setVisibility(View.VISIBLE);
        mIconImageView.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.GONE);
        mOnClickListener = (dialog, i) -> {
            showProgress();
            // Receives null when confirm is tapped before any row was selected.
            listener.onCertificateSelected(mCertificateItemAdapter.getSelectedItem());
            mCertificateItemAdapter.setItems(Collections.emptyList());
            mDescriptionTextView.setText(R.string.drateria_certificate_instruction_tap_security_key);
            mOnClickListener = null;
        };
    }

    /**
     * Unlike the PIN and certificate handlers, this listener stays installed. Every tap on confirm
     * calls it again until another show method replaces it.
     */
    public void showEnableNfc(CharSequence label, DialogInterface.OnClickListener listener) {
        mDescriptionTextView.setVisibility(View.GONE);
        mPinInputView.setVisibility(View.GONE);
        mCertificateListView.setVisibility(View.GONE);
        mConfirmButtonView.setText(R.string.drateria_certificate_action_enable_nfc);
        mStatusTextView.setVisibility(View.VISIBLE);
        mStatusTextView.setText(label);
        mIconImageView.setVisibility(View.VISIBLE);
        mIconImageView.clearColorFilter();
        mConfirmButtonView.setVisibility(View.VISIBLE);
        mOnClickListener = listener;
    }

    /**
     * Resolves the string resource and applies the same error styling as the CharSequence
     * overload.
     */
    public void showErrorMessage(@StringRes int label) {
        showErrorMessage(getString(label));
    }

    /**
     * Same update as an error but in the default color. A null label hides the status line while
     * the icon tint still changes.
     */
    public void showHelpMessage(CharSequence label) {
        mIconImageView.setColorFilter(mDefaultStatusTextColor, PorterDuff.Mode.SRC_ATOP);
        mStatusTextView.setText(label);
        mStatusTextView.setTextColor(mDefaultStatusTextColor);
        mStatusTextView.setVisibility(label != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the input, confirm button, list and status line but leaves the cancel button as it
     * was.
     */
    public void showProgress() {
        mDescriptionTextView.setText(R.string.drateria_certificate_instruction_tap_security_key);
        mPinInputView.setVisibility(View.GONE);
        mIconImageView.setVisibility(View.VISIBLE);
        mIconImageView.clearColorFilter();
        mConfirmButtonView.setVisibility(View.GONE);
        mCertificateListView.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.GONE);
    }

    /**
     * Shows the PIN field with focus and a confirm button, and installs a handler that runs only
     * once.
     */
    public void showUserVerification(String description, DialogInterface.OnClickListener listener) {
        mIconImageView.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.GONE);
        mConfirmButtonView.setVisibility(View.VISIBLE);
        mPinInputView.setVisibility(View.VISIBLE);
        mPinInputView.requestFocus();
        mDescriptionTextView.setText(description);
        mDescriptionTextView.setVisibility(View.VISIBLE);
        mConfirmButtonView.setText(R.string.drateria_certificate_authenticator_positive_action);
        // Switching to progress only hides the PIN field, so the listener can still read the
        // entered text through getInputPin.
        mOnClickListener = (dialog, i) -> {
            showProgress();
            listener.onClick(dialog, i);
            mOnClickListener = null;
        };
    }

    public void showErrorMessage(CharSequence label) {
        // SRC_ATOP paints the error color over the icon's visible pixels and leaves its
        // transparent areas untouched.
        mIconImageView.setColorFilter(mErrorColor, PorterDuff.Mode.SRC_ATOP);
        mStatusTextView.setText(label);
        mStatusTextView.setTextColor(mErrorColor);
        mStatusTextView.setVisibility(label != null ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies an empty set of creation extras, so ViewModel factories used with this fragment
        // receive none of the defaults.
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Still returns the typed text after the field is hidden by showProgress.
     */
    public String getInputPin() {
        return mPinInputView.getText().toString();
    }

    /**
     * The parameter shares the field's name, which is why the assignment uses this.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener mOnCancelListener) {
        this.mOnCancelListener = mOnCancelListener;
    }

    public interface OnSelectCertificateListener {
        void onCertificateSelected(SecurityKeyCertificate certificate);
    }

    /**
     * A single-selection list: the chosen row is tracked by position and shown as a checked box.
     */
    private static final class RecyclerViewCertificateItemAdapter extends RecyclerView.Adapter<RecyclerViewCertificateItemAdapter.ViewHolder> {
        private List<SecurityKeyCertificate> mItems;
        /**
         * NO_POSITION (-1) means no row is selected; setItems restores it.
         */
        private int mSelectedItemPosition = RecyclerView.NO_POSITION;

        public RecyclerViewCertificateItemAdapter(List<SecurityKeyCertificate> items) {
            this.mItems = items;
        }

        public void setItems(List<SecurityKeyCertificate> items) {
            this.mItems = items;
            mSelectedItemPosition = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            SecurityKeyCertificate item = mItems.get(position);
            holder.bind(item, mSelectedItemPosition == position);

            // The click uses the position captured at bind time. For example, with row 2 selected,
            // tapping row 0 sets the selection to 0 and refreshes rows 2 and 0, so row 2 unchecks
            // and row 0 checks.
            holder.itemView.setOnClickListener(v -> {
                Timber.i("Selected item %s, previous %s", position, mSelectedItemPosition);
                int previousSelectedItemPosition = mSelectedItemPosition;
                mSelectedItemPosition = position;
                // Refreshes the previous row only if that position still exists in the current
                // list.
                if (previousSelectedItemPosition != RecyclerView.NO_POSITION && previousSelectedItemPosition < getItemCount()) {
                    notifyItemChanged(previousSelectedItemPosition);
                }
                notifyItemChanged(position);
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching, because RecyclerView adds item views itself.
            View rootView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drateria_certificate_item, parent, false);
            return new ViewHolder(rootView);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Returns null when nothing is selected; otherwise it reads the selected position from the
         * current list.
         */
        public SecurityKeyCertificate getSelectedItem() {
            return mSelectedItemPosition != RecyclerView.NO_POSITION
                    ? mItems.get(mSelectedItemPosition)
                    : null;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView mCertificateName;
            private final TextView mAliasTextView;
            private final CheckBox mCheckbox;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                mCertificateName = itemView.findViewById(R.id.certificate_name);
                mAliasTextView = itemView.findViewById(R.id.certificate_alias);
                mCheckbox = itemView.findViewById(R.id.certificate_checkbox);
            }

            /**
             * Sets name, alias and checkbox on every bind, because recycled holders keep the
             * values from their previous row.
             */
            public void bind(SecurityKeyCertificate certificate, boolean isChecked) {
                mCertificateName.setText(certificate.getCertificateName());
                mAliasTextView.setText(certificate.getAliasFriendlyName());
                mCheckbox.setChecked(isChecked);
            }
        }
    }
}
