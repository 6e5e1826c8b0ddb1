package com.drateria.mobilesdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.mobilesdk.model.MyVeridiumIDSDKModelFactory;
import com.drateria.mobilesdk.model.MyVeridiumSDKModelFactory;
import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.biometric.PlatformBiometricModuleInitializer;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.util.Preconditions;
import com.drateria.sdk.fourf.FourFFullBiometricTemplatePackager;
import com.drateria.sdk.fourf.VeridiumSDKFourFInitializer;
import com.drateria.sdk.integration.gms.location.FusedLocationManager;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.biometrics.packaging.IBiometricTemplatePackager;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.orchestrator.api.NotificationsListener;
import com.drateria.sdk.orchestrator.api.OnAccountsChangedListener;
import com.drateria.sdk.orchestrator.api.OnProfilesChangedListener;
import com.drateria.sdk.orchestrator.api.request.DrateRiaRegisterRequest;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaNotification;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;
import com.drateria.sdk.orchestrator.internal.DrateRiaSDKContextProvider;
import com.drateria.sdk.orchestrator.internal.core.LoggingConfiguration;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;
import com.drateria.sdk.orchestrator.internal.util.MigrationHelper;
import com.drateria.sdk.drateria.VeridiumIDSDK;
import com.drateria.sdk.vface.VFaceFullBiometricTemplatePackager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton entry point of the mobile SDK, holding the {@link DrateRiaSDKContextProvider}
 * and the {@link VeridiumConfiguration} it was initialized with.
 */

public class VeridiumMobileSDK implements IVeridiumMobileSDK {

    public static final String DRATERIA_KEY_RESPONSE_EXTRA = "com.drateria.orchestrator.DRATERIA_RESPONSE";
    public static final String DRATERIA_KEY_ERROR_EXTRA = "com.drateria.orchestrator.DRATERIA_ERROR";
    public static final String DRATERIA_KEY_PUSH_AUTH_DATA = "com.drateria.orchestrator.DRATERIA_PUSH_AUTH_DATA";

    /**
     * Holds the context provider, which keeps the application context rather than an activity,
     * since init swaps to getApplicationContext when non-null.
     */
    @SuppressLint("StaticFieldLeak")
    private static VeridiumMobileSDK sInstance;

    private final DrateRiaSDKContextProvider mContextProvider;
    private final VeridiumConfiguration mConfiguration;

    private VeridiumMobileSDK(DrateRiaSDKContextProvider contextProvider, VeridiumConfiguration configuration) {
        mContextProvider = contextProvider;
        mConfiguration = configuration;
    }

    /**
     * Throws instead of creating lazily, because construction needs a context and configuration
     * only init receives.
     */
    public static VeridiumMobileSDK getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VeridiumMobileSDK.init() must be called first");
        }
        return sInstance;
    }

    /**
     * Initializes the SDK once: configures logging, creates the context provider, migrates the
     * legacy environment configuration, initializes the Core SDK with its template packagers and
     * modules, and initializes the paired environments.
     *
     * @param context       the application; its application context is used when available
     * @param configuration SDK configuration
     * @return the SDK instance
     */
    public static VeridiumMobileSDK init(Context context, VeridiumConfiguration configuration) {
        // Runs on every init call, outside the instance check; the application context is used
        // when available, otherwise the passed context is cast to Application.
        VeridiumForegroundDetector.initialize((Application) (context.getApplicationContext() != null
            ? context.getApplicationContext() : context));

        // Double-checked locking; sInstance is assigned last, after all setup, so a caller seeing
        // non-null gets a fully set up SDK.
        if (sInstance == null) {
            synchronized (VeridiumMobileSDK.class) {
                if (sInstance == null) {
                    // Logging is configured with the caller's context before it is swapped for the
                    // application context.
                    LoggingConfiguration.configure(context);
                    // Debug builds log at DEBUG; otherwise the level is -1, below every Log
                    // constant.
                    LoggingConfiguration.setLevel(configuration.isDebugEnabled() ? Log.DEBUG : -1);

                    if (context.getApplicationContext() != null) {
                        context = context.getApplicationContext();
                    }
                    DrateRiaSDKContextProvider sdkContextProvider = new DrateRiaSDKContextProvider(context, configuration);

                    // Migrate the legacy storage of paired environments
                    MigrationHelper.migrateLegacyEnvironmentConfiguration(sdkContextProvider.getContext(),
                        sdkContextProvider.getSdkContextStorage().getSharedPreferences(), sdkContextProvider.getAndroidKeystore());

                    // Created reflectively; if it cannot be instantiated only a warning is logged
                    // and the vface packager is not registered.
                    IBiometricTemplatePackager vfaceVaryingPackager = null;
                    try {
                        vfaceVaryingPackager = VFaceFullBiometricTemplatePackager.class.newInstance();
                    } catch (IllegalAccessException | InstantiationException e) {
                        Timber.w(e, "Failed");
                    }

                    // Any SDKInitializationException is logged and init continues, so the instance
                    // is still created with a partly initialized Core SDK.
                    try {
                        VeridiumIDSDK.init(context,
                            new MyVeridiumSDKModelFactory(context),
                            new MyVeridiumIDSDKModelFactory(),
                            new PlatformBiometricModuleInitializer());

                        boolean secure = configuration.isSecureEnabled();

                        VeridiumSDK.setSecureEnabled(secure);

                        // The FourF packager and module are always added; configured modules are
                        // added after them.
                        VeridiumIDSDK.registerPackager(new FourFFullBiometricTemplatePackager());

                        if (vfaceVaryingPackager != null) {
                            VeridiumIDSDK.registerPackager(vfaceVaryingPackager);
                        }

                        VeridiumSDK.addModules(new VeridiumSDKFourFInitializer());
                        List<IVeridiumSDKModuleInitializer> initializers = configuration.getModules();
                        // Empty module lists are skipped; the array is sized from the same list
                        // that is converted.
                        if (!initializers.isEmpty()) {
                            VeridiumSDK.addModules(configuration.getModules().toArray(new IVeridiumSDKModuleInitializer[initializers.size()]));
                        }
                    } catch (SDKInitializationException e) {
                        Timber.e(e, "Failed to initialize Core SDK");
                    }

                    // Activate paired environments (in case they are not active already)
                    sdkContextProvider.getEnvironmentPairingManager().initializePairedEnvironments();

                    sdkContextProvider.getInitManager().initialize();

                    // Later init calls return this instance and ignore their configuration
                    // argument.
                    sInstance = new VeridiumMobileSDK(sdkContextProvider, configuration);
                }
            }
        }
        return sInstance;
    }

    /**
     * Launches the authentication flow without a profile or parameters, delegating the request
     * to the SDK's authentication manager.
     *
     * @return A {@link DrateRiaPendingIntent} representing the intent for the authentication flow.
     */
    @Override
    public DrateRiaPendingIntent authenticate() throws DrateRiaException {
        // The cast selects the Map overload over the DrateRiaProfile overload, which a bare null
        // would make ambiguous.
        return authenticate((Map<String, Object>) null);
    }

    /**
     * Launches enrollment activity
     *
     * @param userToken optional token that represents users email or ID number
     */
    @Override
    public DrateRiaPendingIntent enroll(String userToken) {
        return enroll(new DrateRiaRegisterRequest.Builder()
            .setUserToken(userToken)
            .build());
    }

    /**
     * Asynchronously returns User's account for requested profile
     * @param profile which is used for obtaining the account
     * @param callback provided callback
     */
    public void getAccount(final DrateRiaProfile profile, final com.drateria.sdk.core.Callback<DrateRiaAccount> callback) {
        // Dereferences profile directly, so a null profile throws instead of reaching the
        // callback.
        PairedEnvironmentProvider environmentProvider = getSDKProvider().getProfilesManager().getEnvironmentProvider(profile.getId());
        if (environmentProvider == null) {
            // An unknown profile fails through the callback with code -1 instead of throwing.
            callback.onFailure(new DrateRiaException(-1, "Profile not found"));
        } else {
            // Results are relayed unchanged to the caller's callback.
            mContextProvider.getEnvironmentPairingManager()
                .getAccount(environmentProvider.getEnvironmentId())
                .enqueue(new com.drateria.sdk.core.Callback<DrateRiaAccount>() {

                    @Override
                    public void onSuccess(DrateRiaAccount account) {
                        callback.onSuccess(account);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onFailure(t);
                    }
                });
        }
    }

    public Map<String, String> getBiometricVersions() {
        Map<String, String> versions = new HashMap<>();
        // Modules reporting a null version are left out, so the map may be smaller than the module
        // registry.
        for(Map.Entry<String, IVeridiumSDKModuleInitializer> entry: VeridiumSDK.getModules().entrySet()){
            if(entry.getValue().getVersion() != null){
                versions.put(entry.getKey(), entry.getValue().getVersion());
            }
        }

        return versions;
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getDeviceId() {
        Context context = getApplicationContext();
        // Concatenated without a separator; if the Android ID is null the string starts with
        // "null".
        return Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID) + context.getPackageName();

    }

    /**
     * Triggers workflow to process push notification received.
     *
     * @param notification push notification sent by server
     */
    @Override
    public DrateRiaPendingIntent processNotification(DrateRiaNotification notification) {
        return mContextProvider.getPushNotificationManager().processNotification(notification);
    }

    /**
     * Launches authentication activity
     *
     * @param parameters optional parameters that user might pass for selecting profile and getting its result back
     */
    @Override
    public DrateRiaPendingIntent authenticate(final Map<String, Object> parameters) throws DrateRiaException {
        return getSDKProvider().getAuthenticationManager()
            .authenticate(parameters);
    }

    /**
     * Launches enrollment activity
     *
     * @param pairingToken token for pairing mobile device with the backend environment
     * @param userToken    optional token that represents users email or ID number
     */
    @Override
    public DrateRiaPendingIntent enroll(String pairingToken, String userToken) {
        return enroll(new DrateRiaRegisterRequest.Builder()
            .setUserToken(userToken)
            .setPairingToken(pairingToken)
            .build());
    }

    /**
     * Triggers workflow to process push notification received, given as its data map.
     */
    @Override
    public DrateRiaPendingIntent processNotification(Map<String, String> notification) {
        return getSDKProvider().getPushNotificationManager().processNotification(notification);
    }

    /**
     * Launches the authentication flow for a specific {@link DrateRiaProfile}, delegating the request
     * to the SDK's authentication manager.
     *
     * @param profile Represents the user's profile.
     * @return A {@link DrateRiaPendingIntent} representing the intent for the authentication flow.
     */
    @Override
    public DrateRiaPendingIntent authenticate(DrateRiaProfile profile) {
        // Cast picks the Map overload, not the String authentication-method overload.
        return authenticate(profile, (Map<String, Object>) null);
    }

    /**
     * Launches the authentication flow for a specific {@link DrateRiaProfile}, delegating the request
     * to the SDK's authentication manager.
     *
     * @param profile    Represents the user's profile.
     * @param parameters Additional parameters like location.
     * @return A {@link DrateRiaPendingIntent} representing the intent for the authentication flow.
     */
    @Override
    public DrateRiaPendingIntent authenticate(DrateRiaProfile profile, Map<String, Object> parameters) {
        return getSDKProvider().getAuthenticationManager()
            .authenticate(profile, parameters);
    }

    /**
     * Launches the authentication flow for a specific {@link DrateRiaProfile}, delegating the request
     * to the SDK's authentication manager.
     *
     * @param profile              Represents the user's profile.
     * @param authenticationMethod to be used to perform authentication
     * @return A {@link DrateRiaPendingIntent} representing the intent for the authentication flow.
     */
    @Override
    public DrateRiaPendingIntent authenticate(DrateRiaProfile profile, String authenticationMethod) {
        // Passes null parameters, the same default used by the other overloads.
        return authenticate(profile, authenticationMethod, null);
    }

    /**
     * Launches the authentication flow for a specific {@link DrateRiaProfile}, delegating the request
     * to the SDK's authentication manager.
     *
     * @param profile              Represents the user's profile.
     * @param authenticationMethod to be used to perform authentication
     * @param parameters           Additional parameters such as location.
     * @return A {@link DrateRiaPendingIntent} representing the intent for the authentication flow.
     */
    @Override
    public DrateRiaPendingIntent authenticate(DrateRiaProfile profile, String authenticationMethod, Map<String, Object> parameters) {
        return getSDKProvider().getAuthenticationManager()
            .authenticate(profile, authenticationMethod, parameters);
    }

    /**
     * Launches the authentication flow of a session the server opened (a deep link hands its id
     * in), for a specific {@link DrateRiaProfile}.
     *
     * @param profile    Represents the user's profile.
     * @param sessionId  the session to authenticate
     * @param parameters custom challenge data for the session.
     * @return A {@link DrateRiaPendingIntent} representing the intent for the authentication flow.
     */
    public DrateRiaPendingIntent authenticateSession(DrateRiaProfile profile, String sessionId, Map<String, Object> parameters) {
        return getSDKProvider().getAuthenticationManager()
            .authenticateSession(profile, sessionId, parameters);
    }

    /**
     * Launches registration activity
     *
     * @param registerRequest instance of DrateRiaRegisterRequest
     */
    @Override
    public DrateRiaPendingIntent enroll(DrateRiaRegisterRequest registerRequest) {
        // Rejects a null request before it reaches the enrollment manager.
        Preconditions.checkNotNull(registerRequest);

        return mContextProvider.getEnrollmentManager()
            .enroll(registerRequest);
    }

    /**
     * Launches activity to update Activated and Deactivated profile Authentication methods
     *
     * @param profile profile to activate
     */
    @Override
    public DrateRiaPendingIntent activateProfile(DrateRiaProfile profile) {
        return mContextProvider.getEnrollmentManager().activateProfile(profile);
    }

    /**
     * Adds a listener that will be executed when the accounts are changed in the SDK
     *
     * @param listener The listener to add.
     */
    public void addOnEnvironmentStatusChangedListener(final OnAccountsChangedListener listener) {
        getSDKProvider().getEnvironmentPairingManager().addOnAccountsChangedListener(listener);
    }

    /**
     * Adds a listener that will be executed when the profiles are changed in the SDK
     *
     * @param listener The listener to add.
     */
    public void addOnProfilesChangedListener(final OnProfilesChangedListener listener) {
        getSDKProvider().getProfilesManager().addOnProfilesChangedListener(listener);
    }

    /**
     * Launches authentication activity
     * for signature confirmation
     *
     * @param drateRiaProfile Veridium profile
     * @param message           message to be signed
     */
    @Override
    public DrateRiaPendingIntent authenticateMessage(DrateRiaProfile drateRiaProfile,
                                                       String message) throws DrateRiaException {
        return getSDKProvider().getAuthenticationManager().authenticateMessage(drateRiaProfile, message);
    }

    /**
     * Connects the SDK and returns the accounts through the callback.
     *
     * @param callback provided callback
     */
    @Override
    public void connect(Callback<List<DrateRiaAccount>> callback) {
        getSDKProvider().getInitManager().connect(callback);
    }

    /**
     * Removes previous registration for requested Environment
     *
     * @param environmentConfiguration selected environment to remove
     * @param callback provided callback
     */
    @Override
    public void deleteAccount(DrateRiaAccount environmentConfiguration, Callback<Void> callback) {
        getSDKProvider().getEnrollmentManager().remove(environmentConfiguration, callback);
    }

    /**
     * Deletes the given profile
     *
     * @param profile provided profile
     * @param callback provided callback
     */
    @Override
    public void deleteProfile(DrateRiaProfile profile, Callback<DrateRiaPendingIntent> callback) {
        getSDKProvider().getProfilesManager().deleteProfile(profile, callback);
    }

    /**
     * Returns whatever log files LoggingConfiguration holds for the SDK context.
     */
    public File[] exportLogs() {
        return LoggingConfiguration.getLoggingFiles(getSDKProvider().getContext());
    }

    /**
     * Asynchronously returns user accounts
     * @param callback provided callback
     */
    public void getAccounts(final com.drateria.sdk.core.Callback<List<DrateRiaAccount>> callback) {
        // Wraps the result in a new callback that forwards success and failure unchanged.
        getSDKProvider().getEnvironmentPairingManager()
            .getAccounts()
            .enqueue(new com.drateria.sdk.core.Callback<List<DrateRiaAccount>>() {
                @Override
                public void onSuccess(List<DrateRiaAccount> result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onFailure(t);
                }
            });
    }

    @Override
    public Context getApplicationContext() {
        return mContextProvider.getContext();
    }

    @Override
    public VeridiumConfiguration getConfiguration() {
        return mConfiguration;
    }

    public FusedLocationManager getFusedLocationManager() {
        return mContextProvider.getFusedLocationManager();
    }

    /**
     * Asynchronously returns Veridium Profile
     * @param profileId ID   of the Profile which caller is looking for
     * @param callback provided callback
     */
    public void getProfile(final String profileId, final com.drateria.sdk.core.Callback<DrateRiaProfile> callback) {
        getSDKProvider().getProfilesManager().getProfile(profileId, callback);
    }

    /**
     * Asynchronously returns the profiles
     *
     * @param callback provided callback
     */
    @Override
    public void getProfiles(Callback<List<DrateRiaProfile>> callback) {
        getSDKProvider().getProfilesManager().getProfiles(callback);
    }

    @Override
    public String getPushRegistrationId() {
        return getSDKProvider().getPushNotificationManager().getPushRegistrationId();
    }

    /**
     * Every public operation goes through this provider; mContextProvider is final and set in the
     * only constructor.
     */
    public DrateRiaSDKContextProvider getSDKProvider() {
        return mContextProvider;
    }

    /**
     * Returns the version of the Veridium SDK, as reported by the device runtime service.
     *
     * @return A string representing the version of the Veridium SDK.
     */
    public String getVeridiumSDKVersion() {
        return mContextProvider.getDeviceRuntimeService().getVeridiumSdkVersion();
    }

    /**
     * Refreshes notifications.
     *
     * @param callback callback on async operation
     */
    @Override
    public void refreshNotifications(Callback<Void> callback) {
        getSDKProvider().getInitManager().refreshNotifications(callback);
    }

    /**
     * Should be given the same listener instance that was added for removal to take effect.
     */
    public void removeOnEnvironmentStatusChangedListener(final OnAccountsChangedListener listener) {
        getSDKProvider().getEnvironmentPairingManager().removeOnAccountsChangedListener(listener);
    }

    public void removeOnProfilesChangedListener(final OnProfilesChangedListener listener) {
        getSDKProvider().getProfilesManager().removeOnProfilesChangedListener(listener);
    }

    /**
     * Launches activity to perform reset on requested authentication method and user profile
     *
     * @param profile              profile for which action will be performed
     * @param authenticationMethod authentication method to reset
     * @param callback provided callback
     */
    @Override
    public void resetAuthenticationMethod(DrateRiaProfile profile, String authenticationMethod, Callback<DrateRiaPendingIntent> callback) {
        getSDKProvider().getEnrollmentManager().resetAuthenticationMethod(profile, authenticationMethod, callback);
    }

    /**
     * Sets new call back as a Notifications Listener
     *
     * @param notificationsListener new call back
     */
    @Override
    public void setNotificationListener(NotificationsListener notificationsListener) {
        getSDKProvider().getPushNotificationManager().setNotificationsListener(notificationsListener);
    }

    /**
     * Sets push registration ID
     *
     * @param mPushNotificationId push registration ID
     */
    @Override
    public void setPushRegistrationId(String mPushNotificationId) {
        getSDKProvider().getPushNotificationManager().setPushRegistrationId(mPushNotificationId);
    }

    /**
     * Updates user profile
     *
     * @param profile  provided Profile
     */
    @Override
    public void updateProfile(DrateRiaProfile profile, Callback<DrateRiaPendingIntent> callback) {
        getSDKProvider().getProfilesManager().updateProfile(profile, callback);
    }

    /**
     * Updates the SDK settings.
     */
    @Override
    public void updateSettings() {
        getSDKProvider().getInitManager().updateSettings();
    }
}
