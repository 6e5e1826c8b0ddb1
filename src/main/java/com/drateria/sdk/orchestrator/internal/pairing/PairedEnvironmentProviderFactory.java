/*
 * Builds one PairedEnvironmentProvider per environment id, giving each environment its own
 * encrypted preferences file and keystore key, both named after the id. createProvider opens those
 * preferences and wraps them in the account model, environment storage and localized resource
 * storage. It then creates a core SDK manager and a context data service for that environment.
 * Those objects are handed to the provider together with the dependencies shared by every
 * environment that the factory holds. Each call creates these per-environment objects anew.
 */
package com.drateria.sdk.orchestrator.internal.pairing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import com.google.gson.Gson;
import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.mobilesdk.model.data.persistence.account.AccountModelImpl;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.core.localization.LocalizedResourcesStorage;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.licensing.LicensingService;
import com.drateria.sdk.orchestrator.internal.core.CoreSdkManager;
import com.drateria.sdk.orchestrator.internal.device.context.ContextDataService;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.context.provider.ContextDataProvider;
import com.drateria.sdk.orchestrator.internal.device.integrity.DeviceIntegrityProvider;
import com.drateria.sdk.security.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import okhttp3.OkHttpClient;

public class PairedEnvironmentProviderFactory {

    /**
     * The environment id is appended to this prefix to name the preferences file.
     */
    private static final String PREFIX_PREFS_FILENAME = "com.drateria.sdk.orchestrator.environment.";
    /**
     * The environment id is appended to form the keystore alias, so id "abc" gives alias
     * "__com_drateria_sdk_environment_prefs__abc".
     */
    private static final String PREFIX_KEYSTORE_KEY = "__com_drateria_sdk_environment_prefs__";

    private final Context mContext;
    private final Gson mGson;
    private final OkHttpClient mOkHttpClient;
    private final LicensingService mLicensingService;
    private final VeridiumConfiguration mVeridiumConfiguration;
    private final DeviceIntegrityProvider mDeviceIntegrityProvider;
    private final DeviceRuntimeService mDeviceRuntimeService;
    private final EnvironmentPolicyService mEnvironmentPolicy;
    /**
     * Shared by every context data service this factory creates.
     */
    private final List<ContextDataProvider> mContextDataProviders;

    public PairedEnvironmentProviderFactory(
            Context context,
            Gson gson,
            OkHttpClient okHttpClient,
            LicensingService licensingService,
            VeridiumConfiguration vc,
            DeviceIntegrityProvider deviceIntegrityProvider,
            DeviceRuntimeService deviceRuntimeService,
            EnvironmentPolicyService environmentPolicy,
            List<ContextDataProvider> contextDataProviders
    ) {
        this.mContext = context;
        this.mGson = gson;
        this.mOkHttpClient = okHttpClient;
        this.mLicensingService = licensingService;
        this.mVeridiumConfiguration = vc;
        this.mDeviceIntegrityProvider = deviceIntegrityProvider;
        this.mDeviceRuntimeService = deviceRuntimeService;
        this.mEnvironmentPolicy = environmentPolicy;
        this.mContextDataProviders = contextDataProviders;
    }

    /**
     * Reuses or creates the AES-GCM master key for this environment, opens the app-private
     * preferences file for the same id, and wraps it in SecurePreferences with that key.
     */
    private SharedPreferences openSecurePreferences(String environmentId) {
        try {
            KeyGenParameterSpec spec = MasterKeys.createAESGCMSpec(PREFIX_KEYSTORE_KEY + environmentId);
            String masterKeysKey = MasterKeys.getOrCreate(spec);

            // The file name embeds the environment id, e.g. id "abc" gives
            // "com.drateria.sdk.orchestrator.environment.abc".
            SharedPreferences prefs = this.mContext.getSharedPreferences(PREFIX_PREFS_FILENAME + environmentId, Context.MODE_PRIVATE);
            return SecurePreferences.create(prefs, masterKeysKey);
        } catch (GeneralSecurityException | IOException e) {
            // Keystore and I/O failures are rethrown unchecked, so createProvider stops and passes
            // the error to its caller.
            throw new IllegalStateException("Cannot open secure preferences", e);
        }
    }

    /**
     * The environment id selects both the preferences file and the key, while the pairing manager
     * is passed through unchanged.
     */
    public PairedEnvironmentProvider createProvider(
            EnvironmentPairingManager pairingManager,
            String environmentId
    ) {
        // The account model gets its own SecurePreferences wrapper, opened over the same file name
        // and key alias as the storage below.
        IAccountModel accountModel = new AccountModelImpl(
                openSecurePreferences(environmentId), this.mGson);

        // Environment storage and localized resource storage share this single wrapper.
        SharedPreferences sharedPreferences = openSecurePreferences(environmentId);

        EnvironmentStorage storage = new EnvironmentStorage(
                sharedPreferences, this.mGson
        );
        LocalizedResourcesStorage localizedResourceStorage = new LocalizedResourcesStorage(
                sharedPreferences, this.mGson
        );
        // Each provider gets its own core SDK manager, built with the shared context and licensing
        // service.
        CoreSdkManager coreSdkManager = new CoreSdkManager(mContext, mLicensingService);
        // Context data is gathered by the shared providers but goes with this environment's
        // storage.
        ContextDataService contextDataService = new ContextDataService(mContextDataProviders, storage);

        return new PairedEnvironmentProvider(
                mContext,
                mVeridiumConfiguration,
                environmentId,
                pairingManager,
                mGson,
                storage,
                localizedResourceStorage,
                coreSdkManager,
                accountModel,
                contextDataService,
                mDeviceIntegrityProvider,
                mDeviceRuntimeService,
                mEnvironmentPolicy
        );
    }
}
