/*
 * Builds and caches the SDK's shared managers, services, storage and HTTP client for one Android
 * Context and VeridiumConfiguration. Most getters create their object on first call with
 * double-checked locking on this instance and return the same object afterwards. Each getter pulls
 * its dependencies from other getters, so one call such as getAuthenticationManager can build the
 * pairing manager, secure storage, HTTP client, policy service and context providers on demand.
 * getBopsDmzApiService, getEnvironmentPolicy, getStringResources and getAndroidKeystore keep no
 * field and return a new object on every call. getEnvironmentPolicy needs VeridiumSDK's singleton
 * to be available.
 */
package com.drateria.sdk.orchestrator.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.mobilesdk.managers.AuthenticationManager;
import com.drateria.mobilesdk.managers.EnrollmentManager;
import com.drateria.mobilesdk.managers.InitManager;
import com.drateria.mobilesdk.managers.ProfilesManager;
import com.drateria.mobilesdk.managers.PushNotificationManager;
import com.drateria.mobilesdk.managers.UBAManager;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.bops.LanguageHeaderInterceptor;
import com.drateria.sdk.bops.dmz.BopsDmzApiService;
import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.integration.gms.location.FusedLocationManager;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.LicensingService;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.context.provider.ContextDataProvider;
import com.drateria.sdk.orchestrator.internal.device.context.provider.DeviceContextDataProvider;
import com.drateria.sdk.orchestrator.internal.device.context.provider.LocationContextDataProvider;
import com.drateria.sdk.orchestrator.internal.device.context.provider.UbaMotionContextProvider;
import com.drateria.sdk.orchestrator.internal.device.integrity.DeviceIntegrityProvider;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountService;
import com.drateria.sdk.orchestrator.internal.otp.OtpAuthAccountStorage;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPairingManager;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPolicyService;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProviderFactory;
import com.drateria.sdk.orchestrator.internal.util.StringResources;
import com.drateria.sdk.security.MasterKeys;
import com.drateria.sdk.security.SimpleAndroidKeyStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Getters call each other from inside their synchronized blocks. Java's intrinsic locks are
 * reentrant, so a thread that already holds this monitor can enter another getter's block without
 * blocking.
 */
public class DrateRiaSDKContextProvider {
    private final Context mContext;
    private final VeridiumConfiguration mVeridiumCofiguration;
    /**
     * This is the only dependency built in the constructor; every other cached field waits for its
     * getter.
     */
    private final DeviceIntegrityProvider mDeviceIntegrityProvider;

    /**
     * Each of these fields stays null until its getter first builds it, and is reused after that.
     */
    private SdkContextStorage mSdkContextStorage;
    private AuthenticationManager mAuthenticationManager;
    private InitManager mInitManager;
    private EnrollmentManager mEnrollmentManager;
    private EnvironmentPairingManager mEnvironmentPairingManager;
    private DeviceRuntimeService mDeviceRuntimeService;
    private ProfilesManager mProfilesManager;
    private UBAManager mUBAManager;
    private PushNotificationManager mPushNotificationManager;
    private Gson mDefaultGson;
    private OkHttpClient mDefaultHttpClient;
    private FusedLocationManager mFusedLocationManager;
    private LocalizedErrorAdapter mLocalizedErrorAdapter;
    private OtpAuthAccountService mOtpAuthAccountService;
    private PairedEnvironmentProviderFactory mPairedEnvironmentProviderFactory;

    public DrateRiaSDKContextProvider(Context context, VeridiumConfiguration veridiumConfiguration) {
        mContext = context;
        mVeridiumCofiguration = veridiumConfiguration;
        mDeviceIntegrityProvider = new DeviceIntegrityProvider(mContext, mVeridiumCofiguration);
    }

    /**
     * Opens a SharedPreferences file through SecurePreferences, keyed by an AES-GCM master key
     * that MasterKeys gets or creates under an alias derived from the file name.
     */
    private SharedPreferences openSecurePreferences(String fileName) {
        // For example, "com.drateria.sdk.orchestrator" gives the alias
        // "__com.drateria.sdk.orchestrator__". getSdkContextStorage rebuilds this same alias to
        // fetch the key, so the two formulas must stay identical.
        String masterKeyAlias = "__" + fileName + "__";
        SharedPreferences sharedPreferences;
        String masterKeyName;
        try {
            masterKeyName = MasterKeys.getOrCreate(MasterKeys.createAESGCMSpec(masterKeyAlias));
            sharedPreferences = mContext.getSharedPreferences(fileName,
                    Context.MODE_PRIVATE);
            // The plain preferences file is wrapped rather than replaced, so the data stays in the
            // app-private file named fileName.
            return SecurePreferences.create(sharedPreferences, masterKeyName);
        } catch (GeneralSecurityException | IOException ex) {
            // Checked crypto and IO failures become an unchecked exception, so callers cannot fall
            // back to unencrypted storage.
            throw new IllegalStateException("Cannot open secure preferences", ex);
        }
    }

    public SimpleAndroidKeyStore getAndroidKeystore() {
        try {
            // A new keystore wrapper is created on every call and is not cached.
            return SimpleAndroidKeyStore.Impl.newInstance();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException ex) {
            throw new IllegalStateException("Could not initialize AndroidKeyStore", ex);
        }
    }

    public AuthenticationManager getAuthenticationManager() {
        if (mAuthenticationManager == null) {
            synchronized (this) {
                if (mAuthenticationManager == null) {
                    // Building this manager first builds the pairing manager and the profiles
                    // manager through their getters.
                    mAuthenticationManager = new AuthenticationManager(
                            mContext,
                            getGson(),
                            getEnvironmentPairingManager(),
                            getProfilesManager());
                }
            }
        }
        return mAuthenticationManager;
    }

    public BopsDmzApiService getBopsDmzApiService() {

        // Derives from the shared client through newBuilder, so this client keeps the shared
        // dispatcher and logging interceptor. It raises all three timeouts from 30 to 60 seconds
        // and appends a LanguageHeaderInterceptor after the inherited interceptors.
        OkHttpClient httpClient = getHttpClient().newBuilder()
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new LanguageHeaderInterceptor()).build();
        // A new client and service are built on every call. The pairing manager keeps the one it
        // receives at construction.
        return new BopsDmzApiService(httpClient, getGson());
    }

    public Context getContext() {
        return mContext;
    }

    public DeviceIntegrityProvider getDeviceIntegrityProvider() {
        return mDeviceIntegrityProvider;
    }

    public DeviceRuntimeService getDeviceRuntimeService() {
        if (mDeviceRuntimeService == null) {
            synchronized (this) {
                if (mDeviceRuntimeService == null) {
                    mDeviceRuntimeService = new DeviceRuntimeService(getContext());
                }
            }
        }
        return mDeviceRuntimeService;
    }

    public EnrollmentManager getEnrollmentManager() {
        if (mEnrollmentManager == null) {
            synchronized (this) {
                if (mEnrollmentManager == null) {
                    mEnrollmentManager = new EnrollmentManager(
                            mContext,
                            getEnvironmentPairingManager(),
                            getProfilesManager(),
                            getOtpAuthAccountService(),
                            getLocalizedErrorAdapter());
                }
            }
        }
        return mEnrollmentManager;
    }

    public EnvironmentPairingManager getEnvironmentPairingManager() {
        if (mEnvironmentPairingManager == null) {
            synchronized (this) {
                if (mEnvironmentPairingManager == null) {
                    // The first call here triggers most of the graph: secure storage, the BOPS DMZ
                    // service, the provider factory with its context providers, the policy
                    // service, Gson and the OTP account service.
                    mEnvironmentPairingManager = new EnvironmentPairingManager(
                            mContext,
                            getSdkContextStorage(),
                            getBopsDmzApiService(),
                            getPairedEnvironmentProviderFactory(),
                            getEnvironmentPolicy(),
                            getGson(),
                            getOtpAuthAccountService());
                }
            }
        }
        return mEnvironmentPairingManager;
    }

    public EnvironmentPolicyService getEnvironmentPolicy() {

        IVeridiumSDK veridiumSdk;

        try {
            // Any failure to get the singleton is rethrown as IllegalStateException, so
            // VeridiumSDK must be available before the pairing manager or provider factory is
            // first built.
            veridiumSdk = VeridiumSDK.getSingleton();
        } catch (Exception e) {
            throw new IllegalStateException("VeridiumSDK was not initialized correctly", e);
        }

        // Not cached, so each call gives a fresh policy service. Building the pairing manager
        // calls this once directly and once more through the provider factory, which gives the two
        // objects separate instances.
        return new EnvironmentPolicyService(getGson(), getLicensingService(),
                getDeviceIntegrityProvider(), getSdkContextStorage(),
                veridiumSdk, getDeviceRuntimeService());
    }

    public FusedLocationManager getFusedLocationManager() {
        if (mFusedLocationManager == null) {
            synchronized (this) {
                if (mFusedLocationManager == null) {
                    mFusedLocationManager = new FusedLocationManager(getContext());
                }
            }
        }
        return mFusedLocationManager;
    }

    public Gson getGson() {
        if (mDefaultGson == null) {
            synchronized (this) {
                if (mDefaultGson == null) {
                    // A single default-configured Gson is shared by every component this provider
                    // builds.
                    mDefaultGson = new GsonBuilder().create();
                }
            }
        }
        return mDefaultGson;
    }


    public OkHttpClient getHttpClient() {
        if (mDefaultHttpClient == null) {
            synchronized (this) {
                if (mDefaultHttpClient == null) {
                    // If creating the logging interceptor throws, logging stays null and the
                    // client is built without it.
                    HttpLoggingInterceptor logging = null;
                    try {
                        logging = new HttpLoggingInterceptor(message -> Timber.tag("OkHttpClient").d(message))
                                .setLevel(HttpLoggingInterceptor.Level.BASIC);
                    } catch (Exception ignore) {
                        // without the interceptor the client is built without logging
                    }
                    // Requests run on the dispatcher backed by VeridiumExecutors' IO executor,
                    // with 30-second connect, read and write timeouts.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .dispatcher(new Dispatcher(VeridiumExecutors.ioExecutors()))
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS);
                    if (logging != null) {
                        builder.addInterceptor(logging);
                    }
                    mDefaultHttpClient = builder.build();
                }
            }
        }
        return mDefaultHttpClient;
    }

    public InitManager getInitManager() {
        if (mInitManager == null) {
            synchronized (this) {
                if (mInitManager == null) {
                    // Building the init manager also builds the push notification manager, which
                    // in turn needs the pairing manager and secure storage.
                    mInitManager = new InitManager(getEnvironmentPairingManager(), getPushNotificationManager());
                }
            }
        }
        return mInitManager;
    }

    public LicensingService getLicensingService() {
        // The licensing service comes from LicensingManager.getInstance and is not stored in a
        // field here.
        return LicensingManager.getInstance(getContext());
    }

    public LocalizedErrorAdapter getLocalizedErrorAdapter() {
        if (mLocalizedErrorAdapter == null) {
            synchronized (this) {
                if (mLocalizedErrorAdapter == null) {
                    // The adapter keeps the StringResources instance it gets here for as long as
                    // it is cached.
                    mLocalizedErrorAdapter = new LocalizedErrorAdapter(mVeridiumCofiguration, getStringResources());
                }
            }
        }
        return mLocalizedErrorAdapter;
    }

    public StringResources getStringResources() {
        // Each call creates a new StringResources for the same context.
        return new StringResources(getContext());
    }

    public OtpAuthAccountService getOtpAuthAccountService() {
        if (mOtpAuthAccountService == null) {
            synchronized (this) {
                if (mOtpAuthAccountService == null) {
                    // The OTP accounts file is opened directly through Context rather than through
                    // openSecurePreferences. The entries are serialized with the shared Gson.
                    SharedPreferences preferences = mContext.getSharedPreferences(
                            "com.drateria.sdk.otp_accounts", Context.MODE_PRIVATE);
                    OtpAuthAccountStorage storage = new OtpAuthAccountStorage(preferences, getGson());
                    mOtpAuthAccountService = new OtpAuthAccountService(storage);
                }
            }
        }
        return mOtpAuthAccountService;
    }

    public PairedEnvironmentProviderFactory getPairedEnvironmentProviderFactory() {
        if (mPairedEnvironmentProviderFactory == null) {
            synchronized (this) {
                if (mPairedEnvironmentProviderFactory == null) {
                    // Three context data providers are added in fixed order: device, location,
                    // then UBA motion. The list is handed to the factory in that order.
                    List<ContextDataProvider> contextDataProviderList = new ArrayList<>();
                    contextDataProviderList.add(new DeviceContextDataProvider(getDeviceRuntimeService(), getDeviceIntegrityProvider(), getSdkContextStorage()));
                    contextDataProviderList.add(
                            new LocationContextDataProvider(mContext, mVeridiumCofiguration, getFusedLocationManager())
                    );
                    contextDataProviderList.add(new UbaMotionContextProvider(getUBAManager()));

                    // The factory gets its own policy service from getEnvironmentPolicy along with
                    // the shared client, Gson and device services.
                    mPairedEnvironmentProviderFactory = new PairedEnvironmentProviderFactory(
                            getContext(),
                            getGson(),
                            getHttpClient(),
                            getLicensingService(),
                            mVeridiumCofiguration,
                            getDeviceIntegrityProvider(),
                            getDeviceRuntimeService(),
                            getEnvironmentPolicy(),
                            contextDataProviderList
                    );
                }
            }
        }
        return mPairedEnvironmentProviderFactory;
    }

    public ProfilesManager getProfilesManager() {
        if (mProfilesManager == null) {
            synchronized (this) {
                if (mProfilesManager == null) {
                    // A new single-thread scheduled executor is created for the profiles manager.
                    // Because the manager is cached, this happens once per provider instance.
                    mProfilesManager = new ProfilesManager(
                            mContext,
                            getEnvironmentPairingManager(),
                            getLocalizedErrorAdapter(),
                            Executors.newSingleThreadScheduledExecutor(),
                            getOtpAuthAccountService());

                }
            }
        }
        return mProfilesManager;
    }

    public PushNotificationManager getPushNotificationManager() {
        if (mPushNotificationManager == null) {
            synchronized (this) {
                if (mPushNotificationManager == null) {
                    // The push notification manager shares the pairing manager and secure storage
                    // with the other components.
                    mPushNotificationManager = new PushNotificationManager(getContext(), getGson(),
                            getEnvironmentPairingManager(), getSdkContextStorage());
                }
            }
        }
        return mPushNotificationManager;
    }

    public SdkContextStorage getSdkContextStorage() {
        if (mSdkContextStorage == null) {
            synchronized (this) {
                if (mSdkContextStorage == null) {
                    // This file name yields both the preferences file and the master key alias
                    // used below.
                    String fileName = "com.drateria.sdk.orchestrator";
                    // This must produce the same alias that openSecurePreferences uses, or the key
                    // lookup will miss.
                    String masterKeyAlias = "__" + fileName + "__";
                    try {
                        SharedPreferences sharedPreferences = openSecurePreferences(fileName);
                        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
                        // AndroidKeyStore has to be loaded with a null parameter before getKey can
                        // be called.
                        keystore.load(null);
                        // KeyStore.getKey returns null when no entry exists under the alias.
                        // Calling openSecurePreferences first is what makes MasterKeys create the
                        // entry.
                        Key secret = keystore.getKey(masterKeyAlias, null);
                        // The storage receives both the encrypted preferences and the raw keystore
                        // key for the same alias.
                        mSdkContextStorage = new SdkContextStorage(sharedPreferences, secret);
                    } catch (GeneralSecurityException | IOException ex) {
                        // The exception leaves mSdkContextStorage null, so the next call tries to
                        // open the storage again.
                        throw new IllegalStateException("Cannot open secure preferences", ex);
                    }
                }
            }
        }
        return mSdkContextStorage;
    }

    public UBAManager getUBAManager() {
        if (mUBAManager == null) {
            synchronized (this) {
                if (mUBAManager == null) {
                    // UBAManager is built from the context alone; the UBA motion context provider
                    // is its other consumer here.
                    mUBAManager = new UBAManager(mContext);
                }
            }
        }
        return mUBAManager;
    }


    public VeridiumConfiguration getConfiguration() {
        // Returns the configuration passed to the constructor, the same object given to the
        // integrity, location and error components.
        return mVeridiumCofiguration;
    }
}
