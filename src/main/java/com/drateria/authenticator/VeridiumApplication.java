/*
 * Builds the process-wide state once, in onCreate: the session store, the repository, SDK
 * configuration and init, the notification listener, push token setup, and a shared HTTP client
 * and Gson used to create authentication sessions. Other components reach this state through the
 * static getInstance. That instance stays null in an isolated process, which returns early, and
 * before onCreate runs. Process lifecycle events keep a foreground/background flag current.
 */
package com.drateria.authenticator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drateria.authenticator.utils.FCMTokenRegistrationService;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.authenticator.certificate.CertificateAuthenticatorModuleInitializer;
import com.drateria.sdk.fourf.ExportConfig;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.vface.VeridiumSDKVFaceInitializer;

import auth.AuthenticationService2;
import auth.HttpAuthenticationService;

import core.AppConfig;
import core.PresenterHost;

import data.AppRepository;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import receiver.MessageReceiver;
import receiver.MessageReceivers;

import storage.SessionStore;

public class VeridiumApplication extends Application implements LifecycleObserver {

    /**
     * Assigned only in a non-isolated onCreate. Callers such as the messaging services dereference
     * getInstance() directly, so they depend on that having run.
     */
    private static VeridiumApplication instance;
    private SessionStore preferences;
    private AppRepository repository;
    private PresenterHost notificationListener;

    private OkHttpClient apiClient;
    private Gson gson;

    @Override
    public void onCreate() {
        super.onCreate();
        if (isIsolatedProcess()) {
            // An isolated process skips the application setup
            return;
        }

        // Set before anything below, because FCMTokenRegistrationService.registerPushToken reads
        // preferences back through getInstance().
        instance = this;

        getCodeCacheDir().setReadOnly();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        MessageReceiver messageReceiver = MessageReceivers.create(this);
        // Mode 0 is Context.MODE_PRIVATE. The store must exist before the builder below reads
        // isSecureEnabled from it.
        preferences = new SessionStore(getSharedPreferences("com.drateria.authenticator.appPreferences", 0));
        repository = new AppRepository(messageReceiver, preferences);
        com.drateria.mobilesdk.client.VeridiumConfiguration.Builder configuration = new VeridiumConfiguration.Builder(this)
                .with(new VeridiumSDKVFaceInitializer())
                .with(new CertificateAuthenticatorModuleInitializer())
                .setDebugEnabled(true)
                .setSecureEnabled(preferences.isSecureEnabled());

        // The Play Integrity cloud project is set only when AppConfig provides one; otherwise the
        // builder keeps its own default.
        if (AppConfig.playIntegrityCloudProject != null)
            configuration.setPlayIntegrityCloudProject(AppConfig.playIntegrityCloudProject);

        // The SDK must be initialised here, because every VeridiumMobileSDK.getInstance() call
        // that follows depends on it.
        VeridiumMobileSDK.init(this, configuration.build());

        notificationListener = new PresenterHost();
        VeridiumMobileSDK.getInstance().setNotificationListener(notificationListener);

        // Firebase is initialised before the push token step, which may start a job that uses
        // Firebase Messaging.
        FirebaseApp.initializeApp(this);

        preferences.setMinVersion(3702002);

        // A saved token is reused directly. With none saved, registerPushToken(this, false) sees a
        // null token and enqueues a background fetch.
        String token = preferences.getPushToken();
        if (token != null) {
            VeridiumMobileSDK.getInstance().setPushRegistrationId(token);
        } else {
            FCMTokenRegistrationService.registerPushToken(this, false);
        }

        ExportConfig.setEnrollmentHandSelectionEnabled(true);

        OkHttpClient.Builder apiBuilder = new OkHttpClient.Builder();
        // HTTP lines are logged at BASIC level through logHttp, under the "HTTP" tag.
        apiBuilder.addInterceptor(new HttpLoggingInterceptor(VeridiumApplication::logHttp).setLevel(HttpLoggingInterceptor.Level.BASIC));
        // The single client carries 30-second write and read timeouts and a cached thread pool
        // dispatcher, and every session from createSession shares it.
        apiClient = apiBuilder
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
                .build();

        gson = new GsonBuilder().create();

        // Subscribes this object to process ON_START/ON_STOP, which drive inBackground through the
        // two annotated methods.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @SuppressLint("NewApi")
    private boolean isIsolatedProcess() {
        return android.os.Process.isIsolated();
    }

    public static VeridiumApplication getInstance() {
        return instance;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        inBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        inBackground = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public SessionStore getPreferences() {
        return preferences;
    }

    public AppRepository getRepository() {
        return repository;
    }

    public PresenterHost getNotificationListener() {
        return notificationListener;
    }

    /**
     * Starts false and changes only through the process lifecycle callbacks above.
     */
    private boolean inBackground = false;

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Each call builds a new service around the shared apiClient and gson. Those stay null when
     * onCreate has not run.
     */
    public AuthenticationService2 createSession(DrateRiaAccount account) {
        return new HttpAuthenticationService(account, apiClient, gson);
    }

    private static void logHttp(String message) {
        Timber.tag("HTTP").d(message);
    }
}
