/*
 * Decides whether the device looks compromised in two stages. First come in-process checks: build
 * tags, root-style binaries found on disk or through which, installed package lists, and a boot
 * property. Only if all of these pass does deviceIntegrityTask bind to IsolatedIntegrityService
 * and ask it over the IRemoteService binder interface. The returned Task completes with true for a
 * compromised device. isDeviceIntegrityCompromised runs only the first stage, synchronously.
 */
package com.drateria.sdk.orchestrator.internal.device.integrity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.IsolatedIntegrityService;
import com.drateria.sdk.orchestrator.internal.VeridiumExecutors;
import com.drateria.sdk.orchestrator.internal.util.integrity.IRemoteService;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.task.TaskCompletionSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class LocalIntegrityService {

    private static final String TAG = "LocalIntegrityService";

    /**
     * Read through getprop; any numeric value above 0 counts as altered.
     */
    private static final String SAMSUNG_KNOX_TAMPERED_PROPERTY_KEY = "ro.boot.warranty_bit";

    private static final String[] KNOWN_ROOT_APP_PACKAGES = new String[]{
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk"
    };

    private static final String[] KNOWN_ROOT_CLOAKING_PACKAGES = new String[]{
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "de.robv.android.xposed.installer",
            "com.saurik.substrate",
            "com.zachspong.temprootremovejb",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.formyhm.hiderootPremium",
            "com.formyhm.hideroot"
    };

    private static final String[] KNOWN_DANGEROUS_APPS = new String[]{
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch",
            "com.ramdroid.appquarantine",
            "com.ramdroid.appquarantinepro",
            "com.android.vending.billing.InAppBillingService.COIN",
            "com.chelpus.luckypatcher"
    };

    /**
     * Each entry is joined with every name in KNOWN_ROOT_BINARIES, so 14 paths times 3 names gives
     * up to 42 existence checks.
     */
    private static final String[] KNOWN_ROOT_BINARY_PATHS = new String[]{
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/cache",
            "/data",
            "/dev"
    };

    private static final String[] KNOWN_ROOT_BINARIES = new String[]{
            "su",
            "busybox",
            "magisk"
    };

    private final Context mContext;

    public LocalIntegrityService(Context context) {
        // Storing the application context ties the retained context to the app's lifetime rather
        // than the caller's.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns true at the first name the PackageManager knows. A NameNotFoundException just moves
     * on to the next name, so an empty array yields false.
     */
    private boolean isAnyPackageFromListInstalled(String[] packages) {
        for (String packageName : packages) {
            try {
                PackageManager pm = mContext.getPackageManager();
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }
        return false;
    }

    private boolean isBinaryDetected(String binary) {
        for (String path : KNOWN_ROOT_BINARY_PATHS) {
            // File(parent, child) inserts the separator, so "/cache" and "su" become "/cache/su"
            // even without a trailing slash.
            final File binFile = new File(path, binary);
            if (binFile.exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean isBinaryDetectedAlternative(String binary) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", binary});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any line of output counts as found. Failing to start or read the process, including
            // when which itself is absent, lands in the catch and yields false.
            return (in.readLine() != null);
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns at the first positive check in the order written. Only a device that passes every
     * check reaches the final false.
     */
    private boolean isDeviceRooted() {
        if (isTestingTagDetected()) {
            return true;
        }

        for (String binary : KNOWN_ROOT_BINARIES) {
            if (isBinaryDetected(binary) || isBinaryDetectedAlternative(binary)) {
                return true;
            }
        }

        if (isAnyPackageFromListInstalled(KNOWN_ROOT_APP_PACKAGES)) {
            return true;
        }

        if (isAnyPackageFromListInstalled(KNOWN_ROOT_CLOAKING_PACKAGES)) {
            return true;
        }

        if (isAnyPackageFromListInstalled(KNOWN_DANGEROUS_APPS)) {
            return true;
        }

        if (isSamsungKnoxWarrantyAltered()) {
            return true;
        }

        return false;
    }

    private boolean isSamsungKnoxWarrantyAltered() {
        try {
            final Process process = Runtime.getRuntime().exec(new String[]{"getprop", SAMSUNG_KNOX_TAMPERED_PROPERTY_KEY});
            final String databit = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            // No output counts as 0, so "1" gives true and "0" gives false. Non-numeric text
            // throws NumberFormatException, which the catch below turns into false.
            final int tampering = databit != null ? Integer.parseInt(databit) : 0;
            return tampering > 0;
        } catch (Exception ignored) {

        }
        return false;
    }

    private boolean isTestingTagDetected() {
        String tags = Build.TAGS;
        // Builds signed with test keys rather than release keys carry "test-keys" in Build.TAGS.
        return tags != null && tags.contains("test-keys");
    }

    public void detectHooks() {
        try {
            // Only Exception subclasses are caught and logged as a warning; Errors from the native
            // call still reach the caller.
            DeviceIntegrityProvider.b();
        }catch (Exception e){
            Timber.w(e, "Exception here");
        }
    }

    public Task<Boolean> deviceIntegrityTask() {
        // A local positive returns at once, without binding the remote service.
        if (isDeviceRooted()) {
            return Task.forResult(true);
        }
        final Intent intent = new Intent(mContext, IsolatedIntegrityService.class);
        final ServiceConnectionTask serviceConnectionTask = new ServiceConnectionTask();
        final boolean connected = mContext.bindService(intent, serviceConnectionTask, Context.BIND_AUTO_CREATE);
        // A failed bind is reported as not compromised rather than as an error.
        if (!connected) {
            Timber.d("Remote integrity service is not embedded in the application");
            return Task.forResult(false);
        }
        // The continuation runs on the IO executor and unbinds only after reading the result, so
        // the connection stays open until the answer arrives.
        return serviceConnectionTask.getTask()
                .continueWith(task -> {
                    final Boolean response = task.getResult();
                    Timber.d("Remote service result %s", response);
                    mContext.unbindService(serviceConnectionTask);
                    return response;
                }, VeridiumExecutors.ioExecutors());
    }

    @Deprecated
    public boolean isDeviceIntegrityCompromised() {
        return isDeviceRooted();
    }

    /**
     * Serves both as the ServiceConnection given to bindService and as the source of the Task
     * handed back to callers.
     */
    private static class ServiceConnectionTask extends TaskCompletionSource<Boolean>
            implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final IRemoteService integrityService = IRemoteService.Stub.asInterface(iBinder);
            try {
                // A RemoteException from the binder call is treated as not compromised.
                boolean response = integrityService.isDeviceCompromised();
                trySetResult(response);
            } catch (RemoteException e) {
                trySetResult(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Because both callbacks use trySet methods, a disconnect after the result has been
            // set changes nothing; a disconnect before it cancels the Task.
            trySetCancelled();
        }
    }
}
