/*
 * Extends the base view with user feedback: a progress indicator, alert dialogs with one or two
 * buttons, error dialogs, and a dialog that is dismissed after an interval.
 */
package com.drateria.mobilesdk.view.ui;

import android.app.Dialog;
import android.content.DialogInterface;

public interface IProgressView extends IBaseView{
    /**
     * Progress and alert overloads come in pairs, taking either int identifiers or literal text.
     */
    void showProgress(int messageId);

    void showProgress(String message);

    void hideProgress();

    void  showAlert(int titleId, int messageId, int buttonLabelId, DialogInterface.OnClickListener onClick);

    void showAlert(CharSequence title, CharSequence message, CharSequence buttonLabel, DialogInterface.OnClickListener onClick);

    void showAlert(int titleId, int messageId, int positiveAnswer, int negativeAnswer, DialogInterface.OnClickListener positiveAction, DialogInterface.OnClickListener negativeAction);

    void showAlert(CharSequence title,
                   CharSequence message,
                   CharSequence positiveAnswer,
                   CharSequence negativeAnswer,
                   DialogInterface.OnClickListener positiveAction,
                   DialogInterface.OnClickListener negativeAction);

    /**
     * Error overloads take plain strings and Runnable actions instead of int identifiers and
     * dialog click listeners.
     */
    void showError(String title, String message, String buttonText);

    void showError(String title, String message, String buttonText, Runnable action);

    void showError(String title, String message, String positiveBtn, String negativeBtn,
                   Runnable positiveAction, Runnable negativeAction);

    /**
     * One overload takes a layout resource ID and the other a ready-made Dialog; both take a
     * dismiss interval and a callback.
     */
    void showCustomDelayedDialog(final int layoutResourceID, int dismissInterval, Runnable callback);

    void showCustomDelayedDialog(final Dialog delayedDialog, int dismissInterval, Runnable callback);
}
