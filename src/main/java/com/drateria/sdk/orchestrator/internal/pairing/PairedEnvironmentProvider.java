/*
 * Gives access to the services of one paired environment: a few collaborators arrive through the
 * constructor, and the heavier services are built on first request and kept in fields for later
 * calls. Most lazy getters check the field, lock on this instance, then check again before
 * building. They call one another, so asking for the account manager first builds the licensing
 * manager, profiles repository and OTP provider. Many of the services share the same environment
 * storage, account model and the client taken from the core SDK manager. The remaining getters
 * return constructor arguments unchanged.
 */
package com.drateria.sdk.orchestrator.internal.pairing;

import android.content.Context;

import com.google.gson.Gson;
import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.mobilesdk.otp.SystemWallClock;
import com.drateria.mobilesdk.otp.TotpClock;
import com.drateria.mobilesdk.otp.TotpOptions;
import com.drateria.sdk.core.localization.LocalizedResources;
import com.drateria.sdk.core.localization.LocalizedResourcesStorage;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.account.AccountManager;
import com.drateria.sdk.orchestrator.internal.account.ProfilesRepository;
import com.drateria.sdk.orchestrator.internal.authentication.method.TotpAuthenticatorConfig;
import com.drateria.sdk.orchestrator.internal.authentication.service.AuthenticationMethodService;
import com.drateria.sdk.orchestrator.internal.authentication.service.AuthenticationService;
import com.drateria.sdk.orchestrator.internal.authentication.service.SessionService;
import com.drateria.sdk.orchestrator.internal.core.CoreSdkManager;
import com.drateria.sdk.orchestrator.internal.core.DeviceCredentialsService;
import com.drateria.sdk.orchestrator.internal.device.context.ContextDataService;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.integrity.DeviceIntegrityProvider;
import com.drateria.sdk.orchestrator.internal.license.LicensingManager;
import com.drateria.sdk.orchestrator.internal.registration.RegistrationManager;

public class PairedEnvironmentProvider {

    private final Context mContext;
    private final VeridiumConfiguration mVeridiumConfiguration;
    /**
     * Identifies this environment and is passed to the account manager and the device credentials
     * service.
     */
    private final String mEnvironmentId;

    private final EnvironmentPairingManager mPairingManager;
    /**
     * Shared by most services built here, and the source of the TOTP settings and server time
     * offset read by getOtpProvider.
     */
    private final EnvironmentStorage mEnvironmentStorage;
    private final LocalizedResourcesStorage mLocalizedResourceStorage;
    private final CoreSdkManager mCoreSdkManager;
    private final IAccountModel mAccountModel;
    private final ContextDataService mContextDataService;
    private final DeviceIntegrityProvider mDeviceIntegrityProvider;
    private final DeviceRuntimeService mDeviceRuntimeService;
    private final EnvironmentPolicyService mEnvironmentPolicyService;
    private final Gson mGson;

    // lazy variables
    private AuthenticationMethodService mAuthenticationMethodService;
    /**
     * Like the fields around it, these start null and are set by the matching getter the first
     * time it runs.
     */
    private LocalizedResources mLocalizedResources;
    private AccountManager mAccountManager;
    private OtpProvider mOtpProvider;
    private SessionService mSessionService;
    private DeviceCredentialsService mDeviceCredentialsService;
    private AuthenticationService.Factory mAuthenticationServiceFactory;
    private RegistrationManager mRegistrationManager;
    private LicensingManager mLicenseService;
    private ProfilesRepository mProfilesRepository;

    /**
     * Only stores its arguments and builds no services, so it cannot fail on a missing TOTP config
     * or an unusable client.
     */
    public PairedEnvironmentProvider(
            Context context,
            VeridiumConfiguration mVeridiumConfiguration,
            String environmentId,
            EnvironmentPairingManager pairingManager,
            Gson gson,
            EnvironmentStorage environmentStorage,
            LocalizedResourcesStorage localizedResourceStorage,
            CoreSdkManager coreSdkManager,
            IAccountModel accountModel,
            ContextDataService contextDataService,
            DeviceIntegrityProvider deviceIntegrityProvider,
            DeviceRuntimeService deviceRuntimeService,
            EnvironmentPolicyService environmentPolicyService
    ) {
        mContext = context;
        this.mVeridiumConfiguration = mVeridiumConfiguration;
        mEnvironmentId = environmentId;
        mGson = gson;
        mPairingManager = pairingManager;
        mEnvironmentStorage = environmentStorage;
        mLocalizedResourceStorage = localizedResourceStorage;
        mCoreSdkManager = coreSdkManager;
        mAccountModel = accountModel;
        mContextDataService = contextDataService;
        mDeviceIntegrityProvider = deviceIntegrityProvider;
        mDeviceRuntimeService = deviceRuntimeService;
        mEnvironmentPolicyService = environmentPolicyService;
    }

    /**
     * Builds the account manager once, after its dependencies have been obtained through their own
     * getters.
     */
    public AccountManager getAccountManager() {
        if (mAccountManager == null) {
            // The nested getters also lock on this instance, and Java monitors are reentrant, so
            // they run while this lock is held.
            synchronized (this) {
                // A thread that waited on the lock sees the instance the first thread built and
                // does not build a second one.
                if (mAccountManager == null)
                    mAccountManager = new AccountManager(
                            mEnvironmentId,
                            mPairingManager,
                            mEnvironmentStorage,
                            mLocalizedResourceStorage,
                            mCoreSdkManager.getVeridiumIDSDK().getDrateRiaClient(),
                            mAccountModel,
                            getLicenseManager(),
                            getProfilesRepository(),
                            getOtpProvider(),
                            mDeviceIntegrityProvider.getLocalIntegrityService(),
                            mDeviceRuntimeService,
                            mEnvironmentPolicyService
                    );
            }
        }
        // Holds an OTP provider that may be null when no TOTP config is stored or TOTP setup
        // failed.
        return mAccountManager;
    }

    /**
     * Unlike the other lazy getters, this one checks and assigns the field without taking the
     * lock.
     */
    public AuthenticationMethodService getAuthenticationMethodService() {
        if (mAuthenticationMethodService == null) {
            mAuthenticationMethodService = new AuthenticationMethodService(mContext, mGson, mEnvironmentPolicyService, getAccountModel(), getEnvironmentStorage());
        }
        return mAuthenticationMethodService;
    }

    /**
     * The factory is built from the session service and the authentication method service, so both
     * are built first if they do not exist yet.
     */
    public AuthenticationService.Factory getAuthenticationServiceFactory() {
        if (mAuthenticationServiceFactory == null) {
            synchronized (this) {
                if (mAuthenticationServiceFactory == null)
                    mAuthenticationServiceFactory = new AuthenticationService.Factory(
                            getCoreSdkManager(),
                            getSessionService(),
                            getAccountModel(),
                            mContextDataService,
                            getAuthenticationMethodService()
                    );
            }
        }
        return mAuthenticationServiceFactory;
    }

    /**
     * Uses the same environment id, pairing manager, licensing manager and account model as the
     * account manager.
     */
    public DeviceCredentialsService getDeviceCredentialsService() {
        if (mDeviceCredentialsService == null) {
            synchronized (this) {
                if (mDeviceCredentialsService == null)
                    mDeviceCredentialsService = new DeviceCredentialsService(
                            mEnvironmentId,
                            mCoreSdkManager.getVeridiumIDSDK().getDrateRiaClient(),
                            getEnvironmentStorage(),
                            mPairingManager,
                            getLicenseManager(),
                            getAccountModel()
                    );
            }
        }
        return mDeviceCredentialsService;
    }

    /**
     * Takes both the core SDK manager and the client it provides, together with this environment's
     * storage.
     */
    public LicensingManager getLicenseManager() {
        if (mLicenseService == null) {
            synchronized (this) {
                if (mLicenseService == null)
                    mLicenseService = new LicensingManager(
                            getCoreSdkManager(),
                            getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient(),
                            mEnvironmentStorage
                    );
            }
        }
        return mLicenseService;
    }

    /**
     * Combines the app's Android resources with the localized resource storage of this
     * environment.
     */
    public LocalizedResources getLocalizeResources() {
        if (mLocalizedResources == null) {
            synchronized (this) {
                if (mLocalizedResources == null) {
                    mLocalizedResources = new LocalizedResources(mContext.getResources(), mLocalizedResourceStorage);
                }
            }
        }
        return mLocalizedResources;
    }

    /**
     * Returns null when no TOTP config is stored or when building the provider throws.
     */
    public OtpProvider getOtpProvider() {
        if (mOtpProvider == null) {
            synchronized (this) {
                if (mOtpProvider == null) {
                    try {
                        TotpAuthenticatorConfig config = this.mEnvironmentStorage.getTotpAuthenticatorConfig();
                        if (config == null) {
                            // A null result is not cached, so every later call reads the config
                            // again until one is stored.
                            mOtpProvider = null;
                        } else {
                            // Algorithm, validity and length are copied from the stored config
                            // into the options used to generate codes.
                            TotpOptions options = new TotpOptions(
                                    config.options.algorithm,
                                    config.options.validity,
                                    config.options.length
                            );
                            // The account manager moves the offset when it learns the server's time.
                            TotpClock clock = new TotpClock(
                                    new SystemWallClock(),
                                    mEnvironmentStorage.getServerTimeOffset()
                            );
                            // The offset is read from storage once, when this provider is created,
                            // and is not read again by this getter.
                            mOtpProvider = new OtpProvider(clock, options);
                        }
                    } catch (Exception e) {
                        // Any exception while reading the config or building the provider is
                        // logged as a warning and turns into a null provider that a later call
                        // will try to build again.
                        Timber.w(e, "Failed to initialize TOTP");
                        mOtpProvider = null;
                    }
                }
            }
        }
        return mOtpProvider;
    }

    public ProfilesRepository getProfilesRepository() {
        if (mProfilesRepository == null) {
            synchronized (this) {
                if (mProfilesRepository == null) {
                    mProfilesRepository = new ProfilesRepository(
                            getCoreSdkManager().getVeridiumIDSDK().getDrateRiaClient(),
                            getAccountModel()
                    );
                }
            }
        }
        return mProfilesRepository;
    }

    /**
     * Gets the device integrity provider itself, while the account manager gets only its local
     * integrity service.
     */
    public RegistrationManager getRegistrationManager() {
        if (mRegistrationManager == null) {
            synchronized (this) {
                if (mRegistrationManager == null) {
                    mRegistrationManager = new RegistrationManager(
                            mContext,
                            mEnvironmentStorage,
                            mCoreSdkManager,
                            getLicenseManager(),
                            mAccountModel,
                            mDeviceRuntimeService,
                            mDeviceIntegrityProvider
                    );
                }
            }
        }
        return mRegistrationManager;
    }

    /**
     * Uses only the core SDK client and Gson, so it builds nothing else first.
     */
    public SessionService getSessionService() {
        if (mSessionService == null) {
            synchronized (this) {
                if (mSessionService == null)
                    mSessionService = new SessionService(
                            mCoreSdkManager.getVeridiumIDSDK().getDrateRiaClient(),
                            mGson
                    );
            }
        }
        return mSessionService;
    }

    /**
     * These getters return constructor arguments as they are and never build anything.
     */
    public IAccountModel getAccountModel() {
        return mAccountModel;
    }

    public ContextDataService getContextDataService() {
        return mContextDataService;
    }

    public CoreSdkManager getCoreSdkManager() {
        return mCoreSdkManager;
    }

    public DeviceRuntimeService getDeviceRuntimeService() {
        return mDeviceRuntimeService;
    }

    public String getEnvironmentId() {
        return mEnvironmentId;
    }

    public EnvironmentStorage getEnvironmentStorage() {
        return mEnvironmentStorage;
    }

    public EnvironmentPolicyService getmEnvironmentPolicyService() {
        return mEnvironmentPolicyService;
    }
}
