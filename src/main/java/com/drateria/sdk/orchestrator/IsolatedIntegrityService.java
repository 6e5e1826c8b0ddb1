/*
 * Bound Android service whose binder answers one query with the result of a native integrity
 * check.
 */
package com.drateria.sdk.orchestrator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drateria.sdk.orchestrator.internal.device.integrity.NativeIntegrityService;
import com.drateria.sdk.orchestrator.internal.util.integrity.IRemoteService;

public class IsolatedIntegrityService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new stub with no state of its own is built on each onBind call.
        return new IRemoteService.Stub() {

            @Override
            public boolean isDeviceCompromised() {
                return NativeIntegrityService.a();
            }
        };
    }
}
