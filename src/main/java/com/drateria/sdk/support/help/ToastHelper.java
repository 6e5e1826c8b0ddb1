/*
 * Shows a message as a short toast; call it from a thread with a Looper, normally the main thread.
 */
package com.drateria.sdk.support.help;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
