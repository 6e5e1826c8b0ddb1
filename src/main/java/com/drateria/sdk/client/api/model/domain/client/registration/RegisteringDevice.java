/*
 * Device description sent at registration. The constructor fills name, info, os, manufacturer, OS
 * version and patch from the platform build constants, while the remaining fields stay null until
 * set.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import android.os.Build;

public class RegisteringDevice {
    public String externalId;
    public String seedOTP;
    public String name;
    public final String info;
    public final String os;
    public final String manufacturer;
    public final String osVersion;
    public String osPatch;
    public String bundleId;
    public String sdkVersion;
    public String appVersion;
    public String pushRegId;
    public String integrityToken;
    public String csr;
    public String[] biometricsCapabilities;

    public RegisteringDevice() {
        this.name = Build.MODEL;
        String product = Build.PRODUCT;
        String release = Build.VERSION.RELEASE;
        int api = Build.VERSION.SDK_INT;
        // For example, model M1, product p1, release 13 and API 33 give "M1-p1/13@API-33".
        this.info = Build.MODEL + "-" + product + "/" + release + "@API-" + api;
        this.os = "Android";
        this.manufacturer = Build.MANUFACTURER;
        this.osVersion = Build.VERSION.RELEASE;
        // The security patch is read only above API 23; on API 23 and lower osPatch starts as the
        // empty string.
        this.osPatch = api > 23 ? Build.VERSION.SECURITY_PATCH : "";
    }
}
