/*
 * Base screen that gives each subclass one reusable progress dialog and one way to build alerts
 * and timed dialogs, every one of them posted to the UI thread with runOnUiThread. The resource-id
 * overloads resolve their strings and pass them to the CharSequence versions, which end in the
 * six-argument showAlert. showError first hides the progress dialog, then wraps its Runnables as
 * button listeners through run, so a null action only closes the dialog. Alerts and timed dialogs
 * check isFinishing on the UI thread, so calls that arrive after the screen started finishing show
 * nothing.
 */
package com.drateria.mobilesdk.view.ui.screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.drateria.mobilesdk.view.ui.IProgressView;
import com.drateria.sdk.core.localization.LocalizedContextWrapper;
import com.drateria.sdk.support.base.VeridiumBaseActivity;

/**
 * Base screen with a progress dialog, alerts, error dialogs and short-lived custom dialogs.
 * Every method may be called from any thread; the dialogs are shown on the UI thread.
 */
public class ProgressActivity extends VeridiumBaseActivity implements IProgressView {

    /**
     * Created on the first showProgress and reused after that; it is only read or changed inside
     * runOnUiThread blocks.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public boolean hasConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, so that case also
        // counts as no connection.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    /**
     * This screen belongs to no paired environment, so it has no server translations; screens of an
     * environment override this with a wrapper over that environment's resources.
     */
    @Override
    public LocalizedContextWrapper getLocalizedContextWrapper() {
        return null;
    }

    @Override
    public void showProgress(int messageId) {
        showProgress(getString(messageId));
    }

    @Override
    public void showProgress(String message) {
        runOnUiThread(() -> {
            // Made once and not cancelable, so back cannot close it; later calls only replace the
            // message.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setMessage(message);
            // While the screen is finishing, the message is still set but the dialog is not shown.
            if (!isFinishing()) {
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void hideProgress() {
        runOnUiThread(() -> {
            // The isShowing check makes hideProgress a no-op before the first showProgress or when
            // nothing is shown.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void showAlert(int titleId, int messageId, int buttonLabelId, DialogInterface.OnClickListener onClick) {
        showAlert(getString(titleId), getString(messageId), getString(buttonLabelId), onClick);
    }

    @Override
    public void showAlert(CharSequence title, CharSequence message, CharSequence buttonLabel, DialogInterface.OnClickListener onClick) {
        // A null negative label gives a dialog with one button (see the check below).
        showAlert(title, message, buttonLabel, null, onClick, null);
    }

    @Override
    public void showAlert(int titleId, int messageId, int positiveAnswer, int negativeAnswer,
                          DialogInterface.OnClickListener positiveAction, DialogInterface.OnClickListener negativeAction) {
        showAlert(getString(titleId), getString(messageId), getString(positiveAnswer), getString(negativeAnswer),
                positiveAction, negativeAction);
    }

    @Override
    public void showAlert(CharSequence title,
                          CharSequence message,
                          CharSequence positiveAnswer,
                          CharSequence negativeAnswer,
                          DialogInterface.OnClickListener positiveAction,
                          DialogInterface.OnClickListener negativeAction) {
        runOnUiThread(() -> {
            // The check runs when the posted block runs, which can be after finishing began, not
            // when showAlert was called.
            if (isFinishing()) {
                return;
            }
            // With cancelable off, the user must press a button; AlertDialog closes itself on
            // either button, even when its listener is null.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveAnswer, positiveAction);
            // Without a label there is no negative button, and negativeAction is dropped.
            if (negativeAnswer != null) {
                builder.setNegativeButton(negativeAnswer, negativeAction);
            }
            builder.show();
        });
    }

    @Override
    public void showError(String title, String message, String buttonText) {
        showError(title, message, buttonText, null);
    }

    @Override
    public void showError(String title, String message, String buttonText, Runnable action) {
        showError(title, message, buttonText, null, action, null);
    }

    @Override
    public void showError(String title, String message, String positiveBtn, String negativeBtn,
                          Runnable positiveAction, Runnable negativeAction) {
        // Both blocks are queued on the UI thread in this order, so the progress dialog is gone
        // before the alert shows and cannot sit over it.
        hideProgress();
        showAlert(title, message, positiveBtn, negativeBtn,
                (dialog, which) -> run(positiveAction),
                (dialog, which) -> run(negativeAction));
    }

    @Override
    public void showCustomDelayedDialog(final int layoutResourceID, int dismissInterval, Runnable callback) {
        // The layout is inflated into a plain Dialog on the UI thread; the inner runOnUiThread
        // then runs at once, because it is already on that thread.
        runOnUiThread(() -> {
            Dialog dialog = new Dialog(this);
            dialog.setContentView(layoutResourceID);
            showCustomDelayedDialog(dialog, dismissInterval, callback);
        });
    }

    @Override
    public void showCustomDelayedDialog(final Dialog delayedDialog, int dismissInterval, Runnable callback) {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            delayedDialog.show();
            // dismissInterval is in milliseconds: with 2000, the dialog closes and the callback
            // runs 2 s after show, even if the user closed it earlier (isShowing prevents a second
            // dismiss).
            mUiHandler.postDelayed(() -> {
                if (delayedDialog.isShowing()) {
                    delayedDialog.dismiss();
                }
                run(callback);
            }, dismissInterval);
        });
    }

    /**
     * Lets callers pass null for any action.
     */
    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
