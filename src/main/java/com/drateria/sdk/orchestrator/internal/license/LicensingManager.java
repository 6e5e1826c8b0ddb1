package com.drateria.sdk.orchestrator.internal.license;

import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.GetLicenseRequest;
import com.drateria.sdk.client.api.response.GetLicenseResponse;
import com.drateria.sdk.client.api.response.LicenseInfoResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.core.CoreSdkManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The licences one paired environment's server hands out for the biometric modules. They are kept
 * as they came and given to the core SDK, which checks each before a module may use it; a licence
 * the server refuses leaves the stored ones as they are.
 */
public class LicensingManager {

    private final CoreSdkManager mCoreSdkManager;
    private final DrateRiaClient mDrateRiaClient;
    private final EnvironmentStorage mEnvironmentStorage;

    public LicensingManager(CoreSdkManager coreSdkManager, DrateRiaClient drateRiaClient,
                            EnvironmentStorage environmentStorage) {
        mCoreSdkManager = coreSdkManager;
        mDrateRiaClient = drateRiaClient;
        mEnvironmentStorage = environmentStorage;
    }

    /**
     * Asks the server for the licences changed since the last ones stored, stores what it hands
     * out and gives every stored licence to the core SDK.
     */
    public void getLicenses() {
        // The last stored modification time is the lower bound, so only newer licences come back.
        mDrateRiaClient.getLicense(mEnvironmentStorage.getLastUpdateLicenses(),
                new IDrateRiaListener<GetLicenseRequest, GetLicenseResponse>() {
                    @Override
                    public void onSuccess(GetLicenseResponse response) {
                        // Starts from the stored map and adds or replaces by name; licences absent
                        // from the response stay.
                        Map<String, String> licenses = mEnvironmentStorage.getLicenses();
                        if (licenses == null) {
                            licenses = new HashMap<>();
                        }
                        long lastUpdate = mEnvironmentStorage.getLastUpdateLicenses();
                        if (response.licenses != null) {
                            for (LicenseInfoResponse license : response.licenses) {
                                licenses.put(license.name, license.content);
                                // The stored time only moves forward. For example, stored 500 and
                                // licences at 300 and 700 give 700.
                                lastUpdate = Math.max(lastUpdate, license.lastModified);
                            }
                        }
                        // The licences are stored before the core SDK gets them, so a throw from
                        // init still leaves them and the time updated.
                        mEnvironmentStorage.setLicenses(licenses);
                        mEnvironmentStorage.setLastUpdateLicenses(lastUpdate);
                        // All stored licences are passed, not just the new ones. getVeridiumSDK
                        // throws IllegalStateException if the SDK was not started.
                        mCoreSdkManager.getVeridiumSDK().init(new ArrayList<>(licenses.values()));
                    }

                    @Override
                    public void onFailure(GetLicenseRequest request, Throwable error) {
                        // A failure keeps both the stored licences and the time, so the next call
                        // asks again from the same point.
                        Timber.w(error, "Failed to get licenses");
                    }
                });
    }
}
