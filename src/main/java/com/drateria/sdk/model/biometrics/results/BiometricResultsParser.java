package com.drateria.sdk.model.biometrics.results;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.drateria.sdk.model.biometrics.results.handling.IBiometricResultsHandler;
import com.drateria.sdk.model.data.DataHolder;

import java.util.HashMap;

/**
 * Exposes a static method to parse Intent resulting from SDK operation
 */
public class BiometricResultsParser {

    private static final String LOG_TAG = "BiometricResultsParser";
    /**
     * Results are delivered on the main looper, so handlers may touch UI; parse itself can run on
     * any thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Private constructor for this static class
     */
    private BiometricResultsParser() {
        // private constructor
    }

    /**
     * Exposed static method to parse Intent resulting from SDK operation. The matching handler
     * method is posted to the main thread.
     * @param resultCode resultCode of intent
     * @param resultingIntent resultantIntent
     * @param results is an <code>IBiometricResultsHandler</code> instance that encapsulates methods for handling result
     */
    public static final void parse(int resultCode, final Intent resultingIntent, final IBiometricResultsHandler results) {
        // Any result code other than the four handled here is dropped without calling the handler.
        switch(resultCode){
            case Activity.RESULT_OK:
                // The data list is read now, before posting, so the handler sees the state at
                // parse time rather than at run time.
                final HashMap result = DataHolder.getInstance().getDataList();
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // Exceptions thrown by the handler are caught so they cannot crash the
                            // main looper.
                            results.handleSuccess(result);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }});
                break;
            case Activity.RESULT_CANCELED:
                mHandler.post(new Runnable() {
                    @Override public void run(){
                        try {
                            results.handleCancellation();
                        } catch (Throwable t) {
                            // handler errors are ignored
                        }
                    }});
                break;
            // Result code 4 maps to failure.
            case 4:
                // failure result
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            results.handleFailure();
                        } catch (Throwable t) {
                            // handler errors are ignored
                        }
                    }});
                break;

            // Integer.MIN_VALUE maps to error; the message comes from the intent extras.
            case Integer.MIN_VALUE:
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // A null intent or missing extras throws here and is swallowed, so
                            // handleError is then never called; a missing key yields "Unknown".
                            String msg = resultingIntent.getExtras().getString(
                                    "com.drateria.sdk.ERRORMSG","Unknown");
                            results.handleError(msg);
                        } catch (Throwable t) {
                            // handler errors are ignored
                        }
                    }});
                break;
        }
    }

}
