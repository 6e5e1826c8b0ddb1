/*
 * Snapshots the device model, product, manufacturer and OS release from the platform build
 * constants once, in the constructor, alongside caller-supplied SDK and app version strings.
 */
package com.drateria.sdk.client.api.model.domain.client;

import android.os.Build;

public class DeviceInformation {
    public final String deviceInfo;
    public final String os;
    public final String manufacturer;
    public final String osVersion;
    public final String osPatch;
    public String sdkVersion;
    public String appVersion;
    public String deviceName;
    public DeviceInformation(String sdkVer, String appVer) {
        this.deviceName = Build.MODEL;
        String product = Build.PRODUCT;
        String release = Build.VERSION.RELEASE;
        int api = Build.VERSION.SDK_INT;
        this.deviceInfo = Build.MODEL + "-" + product + "/" + release + "@API-" + api;
        this.os = "Android";
        this.manufacturer = Build.MANUFACTURER;
        this.osVersion = Build.VERSION.RELEASE;
        // The security patch is read only above API 23, so on API 23 and lower osPatch is the
        // empty string rather than null.
        this.osPatch = api > 23 ? Build.VERSION.SECURITY_PATCH : "";
        this.sdkVersion = sdkVer;
        this.appVersion = appVer;
    }
}
