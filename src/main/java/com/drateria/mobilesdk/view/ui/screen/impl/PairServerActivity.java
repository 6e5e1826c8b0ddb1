package com.drateria.mobilesdk.view.ui.screen.impl;

import android.content.Intent;
import android.os.Bundle;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.orchestrator.DrateRiaLocalizedException;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.internal.DrateRiaSDKContextProvider;
import com.drateria.sdk.task.Task;

/**
 * The SDK's pairing screen: pairs with the environment of the pairing token it is started with,
 * then hands over to the registration screen, which answers the caller. A failed pairing answers
 * the caller with the localized error.
 */
public class PairServerActivity extends ProgressActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DrateRiaSDKContextProvider sdkProvider = VeridiumMobileSDK.getInstance().getSDKProvider();
        // The progress dialog stays up until the pairing task completes.
        showProgress(R.string.drateria_processing);
        sdkProvider.getEnvironmentPairingManager()
                .pair(getIntent().getStringExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN"))
                .continueWith(task -> {
                    hideProgress();
                    if (task.isSuccessful()) {
                        // The user token and the biometric export options go on with the token.
                        startActivity(new Intent(this, RegisterActivity.class)
                                .putExtras(getIntent())
                                .putExtra("com.drateria.sdk.ENVIRONMENT_ID", task.getResult().getEnvironmentId())
                                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                    } else {
                        DrateRiaLocalizedException exception =
                                sdkProvider.getLocalizedErrorAdapter().getLocalizedException(task.getException());
                        // Errors return as RESULT_OK with an error extra, so callers must check
                        // the extra, not only the result code.
                        setResult(RESULT_OK, new Intent().putExtra("com.drateria.orchestrator.DRATERIA_ERROR",
                                new DrateRiaErrorResponse(exception.getErrorCode(), exception.getMessage())));
                    }
                    // Runs on the main thread through MAIN_THREAD_EXECUTOR, and the screen
                    // finishes whatever the outcome.
                    finish();
                    return null;
                }, Task.MAIN_THREAD_EXECUTOR);
    }
}
