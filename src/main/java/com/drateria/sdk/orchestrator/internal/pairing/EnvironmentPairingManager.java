package com.drateria.sdk.orchestrator.internal.pairing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.drateria.mobilesdk.model.business.server.Eula;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.bops.dmz.BopsDmzApiService;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaServerError;
import com.drateria.sdk.client.api.response.GetPairingInfoResponse;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.OnAccountsChangedListener;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.internal.SdkContextStorage;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.pairing.model.Environment;
import com.drateria.sdk.orchestrator.internal.pairing.model.MemberDefinition;
import com.drateria.sdk.orchestrator.internal.pairing.model.PairingToken;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.util.Strings;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pairs the device with server environments and keeps them: the paired environments are a JSON
 * list in the SDK's own preferences, and each one has a provider of its services, built from that
 * list at start-up and on pairing.
 */
public class EnvironmentPairingManager {

    /**
     * A pairing token that cannot be read; the same code the QR screen gives a pairing QR it
     * cannot use.
     */
    public static final int ERROR_INVALID_PAIRING_TOKEN = 1001;
    /**
     * No paired environment with the id asked for.
     */
    public static final int ERROR_ENVIRONMENT_NOT_FOUND = 1005;

    /**
     * The key in the SDK's own preferences; changing it loses every stored pairing.
     */
    private static final String KEY_PAIRED_ENVIRONMENTS = "com.drateria.sdk.orchestrator.pairedEnvironments";
    /**
     * The system setting that carries the server's certificate pins, a JSON array of strings.
     */
    private static final String SETTING_SERVER_CERTIFICATE_PINS = "serverCertificatePins";
    /**
     * Gson needs the full generic type to read the list back as Environment objects.
     */
    private static final Type ENVIRONMENT_LIST_TYPE = new TypeToken<List<Environment>>() {
    }.getType();

    private final Context mContext;
    private final SdkContextStorage mSdkContextStorage;
    private final BopsDmzApiService mBopsDmzApiService;
    private final PairedEnvironmentProviderFactory mProviderFactory;
    private final EnvironmentPolicyService mEnvironmentPolicyService;
    private final Gson mGson;
    private final OtpAuthAccountService mOtpAuthAccountService;

    /**
     * Providers by environment id, in pairing order.
     */
    private final Map<String, PairedEnvironmentProvider> mProviders = new LinkedHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while notifyAccountsChanged iterates,
     * without a lock.
     */
    private final List<OnAccountsChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public EnvironmentPairingManager(Context context, SdkContextStorage sdkContextStorage,
                                     BopsDmzApiService bopsDmzApiService,
                                     PairedEnvironmentProviderFactory providerFactory,
                                     EnvironmentPolicyService environmentPolicyService, Gson gson,
                                     OtpAuthAccountService otpAuthAccountService) {
        mContext = context;
        mSdkContextStorage = sdkContextStorage;
        mBopsDmzApiService = bopsDmzApiService;
        mProviderFactory = providerFactory;
        mEnvironmentPolicyService = environmentPolicyService;
        mGson = gson;
        mOtpAuthAccountService = otpAuthAccountService;
    }

    /**
     * Builds the provider of every stored environment that has none yet.
     */
    public synchronized void initializePairedEnvironments() {
        // Environments that already have a provider are skipped, so a second call keeps the
        // providers that pair() built instead of rebuilding them.
        for (Environment environment : readEnvironments()) {
            if (!mProviders.containsKey(environment.id)) {
                mProviders.put(environment.id, createProvider(environment));
            }
        }
    }

    /**
     * Pairs with the environment the token names: asks the token's DMZ for the pairing info,
     * stores the environment it describes and builds its provider. The token's enrollment token and
     * login data stay in the environment's storage for the registration. A token that cannot be
     * read, or that the server refuses, fails the task with a DrateRiaException.
     */
    public Task<PairedEnvironmentProvider> pair(String pairingToken) {
        // Parsed on the calling thread, so a bad token fails the task at once, before any network
        // call.
        final PairingToken token;
        try {
            token = parsePairingToken(pairingToken);
        } catch (DrateRiaException e) {
            return Task.forException(e);
        }
        return Task.call(() -> {
            // A blocking execute, which is why this lambda runs on the background executor.
            GetPairingInfoResponse pairingInfo = mBopsDmzApiService.getPairingInfo(token.dmzURL, token.enrollmentToken).execute();
            // An error object carrying NO_ERROR is not a failure.
            if (pairingInfo.error != null && pairingInfo.error.getErrorCode() != DrateRiaServerError.NO_ERROR) {
                throw new DrateRiaException(pairingInfo.error.getErrorCode(), pairingInfo.error.getErrorDescription());
            }
            // Both the definition and websecUrl are needed to build the environment and its
            // client.
            if (pairingInfo.definition == null || Strings.isEmpty(pairingInfo.websecUrl)) {
                throw new DrateRiaException(ERROR_INVALID_PAIRING_TOKEN, "The pairing info names no environment");
            }
            Environment environment = createEnvironment(token, pairingInfo);

            PairedEnvironmentProvider provider;
            // The network call stays outside the lock. The provider, storage and list update
            // happen under it, so concurrent pairings and removals cannot overwrite each other's
            // read-modify-write of the stored list.
            synchronized (this) {
                provider = createProvider(environment);
                storePairing(provider, environment, token);
                // Each pairing appends a new entry with a fresh UUID, so pairing the same token
                // twice gives two environments.
                List<Environment> environments = readEnvironments();
                environments.add(environment);
                writeEnvironments(environments);
                mProviders.put(environment.id, provider);
            }
            // Listeners are notified after the lock is released.
            notifyAccountsChanged(environment.id);
            return provider;
        }, Task.BACKGROUND_EXECUTOR);
    }

    public synchronized List<PairedEnvironmentProvider> getPairedEnvironmentProviders() {
        // Returns a copy, so callers can iterate while pairings and removals change the map.
        return new ArrayList<>(mProviders.values());
    }

    /**
     * @return the provider, or null when no environment with that id is paired
     */
    public synchronized PairedEnvironmentProvider getPairedEnvironmentProvider(String environmentId) {
        return mProviders.get(environmentId);
    }

    /**
     * The account of one paired environment, from what is stored; fails with
     * ERROR_ENVIRONMENT_NOT_FOUND for an id that is not paired.
     */
    public Call<DrateRiaAccount> getAccount(final String environmentId) {
        // A LocalCall: run on the calling thread, also when enqueued.
        return new LocalCall<DrateRiaAccount>() {
            @Override
            public DrateRiaAccount execute() throws DrateRiaException {
                PairedEnvironmentProvider provider = getPairedEnvironmentProvider(environmentId);
                if (provider == null) {
                    throw new DrateRiaException(ERROR_ENVIRONMENT_NOT_FOUND, "Environment not found: " + environmentId);
                }
                return createAccount(provider);
            }
        };
    }

    /**
     * The accounts of all paired environments, and the account of the external OTP accounts when
     * there are any.
     */
    public Call<List<DrateRiaAccount>> getAccounts() {
        return new LocalCall<List<DrateRiaAccount>>() {
            @Override
            public List<DrateRiaAccount> execute() throws Exception {
                List<DrateRiaAccount> accounts = new ArrayList<>();
                for (PairedEnvironmentProvider provider : getPairedEnvironmentProviders()) {
                    accounts.add(createAccount(provider));
                }
                // await blocks this thread until the OTP accounts are read.
                if (!mOtpAuthAccountService.getOtpAccounts().await().isEmpty()) {
                    // The external OTP account has no server name, URL or device id, and has empty
                    // settings and EULAs.
                    accounts.add(new DrateRiaAccount(OtpAuthAccountService.EXTERNAL_ACCOUNT_ID, null, null,
                            DrateRiaAccount.Status.ACTIVATED, null, new HashMap<String, String>(),
                            new HashMap<String, String>()));
                }
                return accounts;
            }
        };
    }

    /**
     * Forgets the environment on this device: its stored data, its client's certificate and its
     * provider. The server is not told.
     */
    public Call<Void> removeEnvironment(final String environmentId) {
        return new LocalCall<Void>() {
            @Override
            public Void execute() throws DrateRiaException {
                synchronized (EnvironmentPairingManager.this) {
                    // Removed from the map first, so an unknown id fails before any stored data is
                    // touched.
                    PairedEnvironmentProvider provider = mProviders.remove(environmentId);
                    if (provider == null) {
                        throw new DrateRiaException(ERROR_ENVIRONMENT_NOT_FOUND, "Environment not found: " + environmentId);
                    }
                    List<Environment> environments = readEnvironments();
                    // Walks backwards so a removal does not shift unvisited indices; every entry
                    // with the id goes.
                    for (int i = environments.size() - 1; i >= 0; i--) {
                        if (environments.get(i).id.equals(environmentId)) {
                            environments.remove(i);
                        }
                    }
                    writeEnvironments(environments);
                    // The stored data is cleared only after the list is written, and the client is
                    // reset last.
                    provider.getEnvironmentStorage().clear();
                    // Every provider in the map came from createProvider, so its core SDK is
                    // initialized and this does not throw.
                    provider.getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient().hardReset();
                }
                notifyAccountsChanged(environmentId);
                return null;
            }
        };
    }

    /**
     * Tells every listener the current accounts, after the environment's account changed.
     */
    public void notifyAccountsChanged(String environmentId) {
        // With no listeners, the accounts are not read at all.
        if (mListeners.isEmpty()) {
            return;
        }
        // getAccounts is a LocalCall, so the listeners are called before this method returns, on
        // this thread.
        getAccounts().enqueue(new Callback<List<DrateRiaAccount>>() {
            @Override
            public void onSuccess(List<DrateRiaAccount> accounts) {
                for (OnAccountsChangedListener listener : mListeners) {
                    listener.onAccountsChanged(accounts);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Timber.w(t, "Failed to read the accounts after environment %s changed", environmentId);
            }
        });
    }

    public void addOnAccountsChangedListener(OnAccountsChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnAccountsChangedListener(OnAccountsChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The token is the Base64 of the JSON of a PairingToken.
     */
    private PairingToken parsePairingToken(String pairingToken) throws DrateRiaException {
        PairingToken token = null;
        if (!Strings.isEmpty(pairingToken)) {
            try {
                // Bad Base64 throws IllegalArgumentException and bad JSON throws
                // JsonParseException. Both are logged and end in the invalid-token error below.
                String json = new String(Base64.decode(pairingToken, Base64.DEFAULT), StandardCharsets.UTF_8);
                token = mGson.fromJson(json, PairingToken.class);
            } catch (IllegalArgumentException | JsonParseException e) {
                Timber.w(e, "Pairing token is not readable");
            }
        }
        // getPairingInfo needs both dmzURL and enrollmentToken.
        if (token == null || Strings.isEmpty(token.dmzURL) || Strings.isEmpty(token.enrollmentToken)) {
            throw new DrateRiaException(ERROR_INVALID_PAIRING_TOKEN, "Invalid pairing token");
        }
        return token;
    }

    private Environment createEnvironment(PairingToken token, GetPairingInfoResponse pairingInfo) {
        // Missing settings become an empty map, so the lookup below and the stored settings never
        // see null.
        Map<String, String> systemSettings = pairingInfo.systemSettings != null
                ? pairingInfo.systemSettings : new HashMap<String, String>();
        String pins = systemSettings.get(SETTING_SERVER_CERTIFICATE_PINS);
        // A fresh UUID for every pairing. The server's DMZ URL wins over the token's, and the pins
        // setting is parsed from its JSON array; without the setting the pins are null.
        return new Environment(
                UUID.randomUUID().toString(),
                pairingInfo.websecUrl,
                !Strings.isEmpty(pairingInfo.dmzUrl) ? pairingInfo.dmzUrl : token.dmzURL,
                null,
                pairingInfo.definition.name,
                new MemberDefinition(pairingInfo.definition),
                pairingInfo.definition.defaultCertificate,
                pairingInfo.definition.defaultCertificatePass,
                pins != null ? mGson.fromJson(pins, String[].class) : null,
                systemSettings,
                null,
                null);
    }

    /**
     * The environment's provider, with its client set up for the environment's server.
     */
    private PairedEnvironmentProvider createProvider(Environment environment) {
        PairedEnvironmentProvider provider = mProviderFactory.createProvider(this, environment.id);
        // Must run before the provider is used: getVeridiumIDSDK throws until initialize has run.
        provider.getCoreSdkManager().initialize(environment);
        return provider;
    }

    /**
     * Keeps what the pairing learnt in the environment's own storage: the environment, the token
     * and the server's settings, and the member definition's registration form in the account.
     */
    private void storePairing(PairedEnvironmentProvider provider, Environment environment, PairingToken token) {
        EnvironmentStorage storage = provider.getEnvironmentStorage();
        storage.setEnvironment(environment);
        storage.setPairingToken(token);
        storage.setSystemSettings(environment.systemSettings);

        IAccountModel accountModel = provider.getAccountModel();
        MemberDefinition memberDefinition = environment.memberDefinition;
        // Registration modes are set only when the definition has a login definition; otherwise
        // the account keeps what it had.
        if (memberDefinition.loginDefinition != null) {
            accountModel.setCurrentRegistrationModes(memberDefinition.getRegistrationModes(), memberDefinition.getOptions());
        }
        if (memberDefinition.authenticatorType != null) {
            accountModel.setPhoneAuthenticatorType(memberDefinition.authenticatorType);
        }
    }

    private DrateRiaAccount createAccount(PairedEnvironmentProvider provider) {
        EnvironmentStorage storage = provider.getEnvironmentStorage();
        Environment environment = storage.getEnvironment();
        // Settings stored after pairing win over those the environment was paired with.
        Map<String, String> systemSettings = storage.getSystemSettings() != null
                ? storage.getSystemSettings().getAll() : environment.systemSettings;

        Map<String, String> eulas = new HashMap<>();
        // Keyed by integration name; with two EULAs of the same name, the last one seen wins.
        for (Eula eula : provider.getAccountModel().getEulas().values()) {
            eulas.put(eula.integrationName, eula.content);
        }
        return new DrateRiaAccount(
                provider.getEnvironmentId(),
                environment.serverName,
                environment.websecUrl,
                toAccountStatus(provider.getAccountModel().restoreDeviceStatus()),
                storage.getDeviceId(),
                systemSettings,
                eulas);
    }

    /**
     * The account's status from the device status the server last reported; a device the server
     * has not refused counts as activated.
     */
    private static DrateRiaAccount.Status toAccountStatus(String deviceStatus) {
        // The constant comes first, so a null status compares without throwing.
        if ("REVOKED".equals(deviceStatus)) {
            return DrateRiaAccount.Status.REVOKED;
        }
        if ("BLOCKED_BY_ADMIN".equals(deviceStatus)) {
            return DrateRiaAccount.Status.BLOCKED;
        }
        return DrateRiaAccount.Status.ACTIVATED;
    }

    private List<Environment> readEnvironments() {
        // With no stored list, Gson returns null for the null string, which is read as an empty
        // list.
        List<Environment> environments = mGson.fromJson(
                mSdkContextStorage.getSharedPreferences().getString(KEY_PAIRED_ENVIRONMENTS, null), ENVIRONMENT_LIST_TYPE);
        return environments != null ? environments : new ArrayList<Environment>();
    }

    private void writeEnvironments(List<Environment> environments) {
        SharedPreferences preferences = mSdkContextStorage.getSharedPreferences();
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // list for the next readEnvironments.
        preferences.edit().putString(KEY_PAIRED_ENVIRONMENTS, mGson.toJson(environments, ENVIRONMENT_LIST_TYPE)).apply();
    }

    /**
     * A call that reads or changes only what is stored on the device, so it runs on the calling
     * thread, also when enqueued.
     */
    private abstract static class LocalCall<T> implements Call<T> {

        /**
         * Exceptions from execute go to onFailure. onSuccess sits outside the try, so an exception
         * thrown by the callback is not reported as a failure.
         */
        @Override
        public void enqueue(Callback<T> callback) {
            T result;
            try {
                result = execute();
            } catch (Exception e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(result);
        }
    }
}
