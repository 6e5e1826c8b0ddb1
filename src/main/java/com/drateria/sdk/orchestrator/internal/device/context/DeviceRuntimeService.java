/*
 * Reads runtime facts about the host app and device from the Android Context, Build constants and
 * a network helper, and returns each one as a string.
 */
package com.drateria.sdk.orchestrator.internal.device.context;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.drateria.mobilesdk.model.util.network.NetworkUtil;

public class DeviceRuntimeService {

    private final Context mContext;

    public DeviceRuntimeService(Context context) {
        mContext = context;
    }

    /**
     * Looks up the version name of the app's own package with flags 0. It returns null when the
     * package manager throws NameNotFoundException or returns no info.
     */
    public String getApplicationVersion() {
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0);
            if (info != null) return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }

    /**
     * Returns the package name, not a user-visible label.
     */
    public String getApplicationName() {
        return mContext.getPackageName();
    }

    public String getConnectivityStatus() {
        return NetworkUtil.getConnectivityStatusString(mContext);
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns a constant, whatever the device reports.
     */
    public String getOperatingSystem() {
        return "Android";
    }

    public String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * SECURITY_PATCH exists only from API 23 onward; older versions return the empty string.
     */
    public String getSecurityPatchVersion() {
        return android.os.Build.VERSION.SDK_INT >= 23 ? android.os.Build.VERSION.SECURITY_PATCH : "";
    }

    /**
     * Returns a constant held in this class rather than a value read from package metadata.
     */
    public String getVeridiumSdkVersion() {
        return "5.16.4";
    }
}
