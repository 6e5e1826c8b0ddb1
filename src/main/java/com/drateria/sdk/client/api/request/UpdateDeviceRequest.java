/*
 * Collects device attributes for the UPDATE_DEVICE endpoint. It combines the caller-supplied
 * version strings with model, manufacturer and release values read from android.os.Build when the
 * object is constructed.
 */
package com.drateria.sdk.client.api.request;

import android.os.Build;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.UpdateDeviceResponse;

/**
 * Request parameters that will update the device attributes from remote service.
 */
public class UpdateDeviceRequest extends DrateRiaRequest<UpdateDeviceResponse> {

    public final String os, osVersion, osPatch, sdkVersion, appVersion, name, manufacturer, info;

    public UpdateDeviceRequest(String osVersion, String sdkVersion, String appVersion) {
        super(VeridiumIDAPIMethod.UPDATE_DEVICE);

        this.name = Build.MODEL;
        this.manufacturer = Build.MANUFACTURER;
        String p = Build.PRODUCT;
        String v = Build.VERSION.RELEASE;
        int api = Build.VERSION.SDK_INT;
        // For example, model X, product Y, release 13 and SDK 33 give "X-Y/13@API-33".
        this.info = name + "-" + p + "/" + v + "@API-" + api;
        this.os = "Android";
        // Build.VERSION.SECURITY_PATCH exists from API 23 (M). Because the check requires a level
        // strictly above M, API 23 and lower get an empty string.
        this.osPatch = (api > Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
    }
}
