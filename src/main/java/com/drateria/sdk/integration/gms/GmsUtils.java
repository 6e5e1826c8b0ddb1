/*
 * Bridges Google Play services into the SDK's own error and task types. One method turns an
 * unusable Play services status into a coded DrateRiaException. The other adapts a Play services
 * task into the SDK's Task by settling a TaskCompletionSource.
 */
package com.drateria.sdk.integration.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.task.TaskCompletionSource;

public class GmsUtils {

    /**
     * Returns normally for SUCCESS and for any status not listed. Disabled, missing and invalid
     * services share code 1072 and keep the raw status in the message, while update-required maps
     * to 1071 and updating maps to 1073.
     */
    public static void verifyGooglePlayServicesAvailable(Context context) throws DrateRiaException {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int gmsStatus = api.isGooglePlayServicesAvailable(context);
        switch (gmsStatus) {
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                throw new DrateRiaException(1072,
                        "Google Play Services missing errorCode=" + gmsStatus);
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                throw new DrateRiaException(1071,
                        "Google Play Services update required.");
            case ConnectionResult.SERVICE_UPDATING:
                throw new DrateRiaException(1073,
                        "Google Play Services updating.");
        }
    }

    public static <T> Task<T> wrapGmsTask(com.google.android.gms.tasks.Task<T> task) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        task.addOnCanceledListener(tcs::trySetCancelled);
        task.addOnCompleteListener(t -> {
            if (t.isSuccessful()) tcs.trySetResult(t.getResult());
            else if (t.isCanceled()) tcs.trySetCancelled();
            else tcs.trySetError(t.getException());
        });
        return tcs.getTask();
    }
}
