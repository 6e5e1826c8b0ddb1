/*
 * Decides whether the device looks rooted by running local checks in a fixed order and stopping at
 * the first hit. The checks are build tags, each listed binary, three package lists and a warranty
 * property. Any check that cannot run reports false, so errors never make the result true.
 */
package com.drateria.mobilesdk.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class LocalIntegrityHelper {

    private static final String TAG = LocalIntegrityHelper.class.getSimpleName();

    private final Context mContext;

    public LocalIntegrityHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns true as soon as one name resolves, since a miss throws NameNotFoundException, which
     * is swallowed so the loop moves on. An empty list returns false.
     */
    private boolean isAnyPackageFromListInstalled(String[] packages) {
        PackageManager pm = mContext.getPackageManager();
        for (String packageName : packages) {
            try {
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Package not found, continue
            }
        }
        return false;
    }

    private boolean isBinaryDetected(String filename) {
        for (String path : LocalIntegrityConsts.KNOWN_ROOT_BINARY_PATHS) {
            File f = new File(path, filename);
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean isBinaryDetectedAlternative(String binary) {
        // Asks "which" whether the binary is on the path
        Process process = null;
        boolean status = false;

        try {
            // Any output line at all counts as found. Any exception, such as exec failing when
            // which is absent, yields false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", binary});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                status = true;
            }
        } catch (Throwable t) {
            status = false;
        } finally {
            // Destroying the process in finally releases it whether or not reading succeeded.
            if (process != null) process.destroy();
        }

        return status;
    }

    private boolean isSamsungKnoxWarrantyAltered() {
        // A missing property gives null, which parseInt rejects, so missing and non-numeric values
        // both return false. For example, "1" gives true and "0" gives false.
        try {
            // A warranty bit above zero means the Knox warranty is altered
            int value = Integer.parseInt(System.getProperty("ro.boot.warranty_bit"));
            return (value > 0);
        } catch (Exception e) {
            // Property missing or not a number
        }
        return false;
    }

    private boolean isTestingTagDetected() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    public boolean isDeviceRooted() {
        if (isTestingTagDetected()) {
            return true;
        }

        for (String file : LocalIntegrityConsts.KNOWN_ROOT_BINARIES) {
            if (isBinaryDetected(file) || isBinaryDetectedAlternative(file)) {
                return true;
            }
        }

        if (isAnyPackageFromListInstalled(LocalIntegrityConsts.KNOWN_ROOT_APP_PACKAGES)) {
            return true;
        }

        if (isAnyPackageFromListInstalled(LocalIntegrityConsts.KNOWN_ROOT_CLOAKING_PACKAGES)) {
            return true;
        }

        if (isAnyPackageFromListInstalled(LocalIntegrityConsts.KNOWN_DANGEROUS_APPS)) {
            return true;
        }

        if (isSamsungKnoxWarrantyAltered()) {
            return true;
        }

        return false;
    }
}
