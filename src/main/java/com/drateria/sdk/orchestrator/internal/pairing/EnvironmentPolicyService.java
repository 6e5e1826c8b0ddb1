package com.drateria.sdk.orchestrator.internal.pairing;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.licensing.LicensingService;
import com.drateria.sdk.orchestrator.internal.SdkContextStorage;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.integrity.DeviceIntegrityProvider;
import com.drateria.sdk.orchestrator.internal.pairing.model.SystemSettings;

import java.util.List;

/**
 * Checks the device against the policy an environment's server sets in its system settings.
 */
public class EnvironmentPolicyService {

    private final Gson mGson;
    private final LicensingService mLicensingService;
    private final DeviceIntegrityProvider mDeviceIntegrityProvider;
    private final SdkContextStorage mSdkContextStorage;
    private final IVeridiumSDK mVeridiumSDK;
    private final DeviceRuntimeService mDeviceRuntimeService;

    public EnvironmentPolicyService(Gson gson, LicensingService licensingService,
                                    DeviceIntegrityProvider deviceIntegrityProvider,
                                    SdkContextStorage sdkContextStorage, IVeridiumSDK veridiumSDK,
                                    DeviceRuntimeService deviceRuntimeService) {
        mGson = gson;
        mLicensingService = licensingService;
        mDeviceIntegrityProvider = deviceIntegrityProvider;
        mSdkContextStorage = sdkContextStorage;
        mVeridiumSDK = veridiumSDK;
        mDeviceRuntimeService = deviceRuntimeService;
    }

    /**
     * True when the server permits any keyboard (no settings, or an empty list), or when the
     * package of the current default input method is in its permitted-keyboard list.
     */
    public boolean isUsingPermittedKeyboard(Context context, SystemSettings systemSettings) {
        // Without stored settings there is no policy to check, so any keyboard passes.
        if (systemSettings == null) {
            return true;
        }
        List<String> permittedKeyboards = systemSettings.getPermittedKeyboards();
        // An empty list means the server limits nothing. It is not read as "no keyboard allowed".
        if (permittedKeyboards.isEmpty()) {
            return true;
        }
        // The setting holds the input method's component name, "package/class".
        String inputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // With no default input method recorded there is nothing to match, so the check fails
        // rather than passes.
        if (inputMethod == null) {
            return false;
        }
        // Only the package part is compared. For example, "a.b/.Ime" is matched as "a.b". A value
        // without '/' is compared whole.
        int separator = inputMethod.indexOf('/');
        return permittedKeyboards.contains(separator < 0 ? inputMethod : inputMethod.substring(0, separator));
    }
}
