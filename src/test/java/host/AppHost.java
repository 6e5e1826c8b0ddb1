package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.VeridiumForegroundDetector;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.data.persistence.AppPreferences;
import com.drateria.mobilesdk.model.data.persistence.account.AccountModelImpl;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.orchestrator.IsolatedIntegrityService;
import com.drateria.sdk.orchestrator.internal.registration.model.RegisteringProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StandInServer;

/**
 * The host's part of starting the program under Robolectric, as a device does it: the stand-in server, then
 * the keystore stand-in, the Application the manifest names is made, the manifest's content providers are
 * installed into it (highest initOrder first) and its onCreate runs. Robolectric installs no manifest
 * providers, so callers run under {@code @Config(application = Application.class)} and this class makes the
 * manifest's Application itself, on Robolectric's context; from then on activities and the application
 * context are that Application, as on a device. A licence, when given, goes into the meta-data
 * where the SDK reads it; the check still decides (tests begin behind it with ValidLicenceShadow).
 */
public final class AppHost {

    public final StandInServer server;

    /** Brings up the stand-in server; the program is not started yet. */
    public AppHost() throws IOException {
        // The server is up before the program starts, so pairing tokens and URLs can be issued.
        server = StandInServer.start();
        // Crashlytics hands uncaught exceptions on to the handler it found and ends the JVM when there was
        // none; the host's prints them as the JVM does, so one stopped program's crash doesn't end the next.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            });
        }
    }

    /**
     * Starts the program; what the Application's onCreate throws (the licence check, without a licence)
     * reaches the caller.
     */
    public Application startProgram(String licence) throws Exception {
        AndroidKeyStoreStandIn.install();
        // the foreground detector is one per process, registered on the Application of its first start: a new one
        VeridiumForegroundDetector detector = VeridiumForegroundDetector.getInstance();
        // Clearing the flag lets the new Application register the detector again; the counts and
        // listeners are reset so no foreground state carries over from the last start.
        ReflectionHelpers.setStaticField(VeridiumForegroundDetector.class, "sIsInitialized", false);
        ReflectionHelpers.setField(detector, "visibleActivityCount", 0);
        ReflectionHelpers.setField(detector, "foregroundActivityCount", 0);
        ReflectionHelpers.setField(detector, "mForegroundStateChangeListeners", new LinkedList<>());
        Context base = RuntimeEnvironment.getApplication();
        PackageManager packageManager = base.getPackageManager();
        String packageName = base.getPackageName();
        if (licence != null) {
            // The licence is written into the package info the package manager hands out, before
            // onCreate reads it; a Bundle is made when the manifest has no meta-data.
            ApplicationInfo applicationInfo = shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo;
            if (applicationInfo.metaData == null) {
                applicationInfo.metaData = new Bundle();
            }
            applicationInfo.metaData.putString("com.drateria.sdk.LICENSE", licence);
        }
        // newInstance needs the Application's public no-argument constructor.
        Application created = (Application) Class.forName(manifestApplication()).newInstance();
        Context contextImpl = RuntimeEnvironment.getApplication().getBaseContext();
        // attach gives the Application Robolectric's ContextImpl as its base context; this must
        // come before the providers and onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, created, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, contextImpl));
        // as on a device, the program's Application is the one its activities and contexts run on
        ReflectionHelpers.setField(ReflectionHelpers.getField(contextImpl, "mPackageInfo"), "mApplication", created);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", created);
        // From here RuntimeEnvironment.getApplication() returns the program's Application.
        RuntimeEnvironment.application = created;
        ProviderInfo[] providers = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            // The sort works in place; providers with equal initOrder keep their manifest order,
            // since object sorts are stable.
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo info) -> info.initOrder).reversed());
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                // attachInfo runs each provider's onCreate, so all providers are up before the
                // Application's onCreate, as on a device.
                provider.attachInfo(created, info);
            }
        }
        // the isolated integrity service that the device context binds to, as the device hands out its binder
        shadowOf(created).setComponentNameAndServiceForBindService(new ComponentName(created, IsolatedIntegrityService.class),
                new IsolatedIntegrityService().onBind(null));
        created.onCreate();
        return created;
    }

    /** The Application class the manifest names (the configured Application.class stands in its place). */
    private static String manifestApplication() throws IOException {
        Properties config = new Properties();
        try (InputStream in = AppHost.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new AndroidManifest(Paths.get(config.getProperty("android_merged_manifest")), null, null)
                .getApplicationName();
    }

    /** The intent of the manifest's launcher activity. */
    public Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first matching activity; with none, get(0) throws IndexOutOfBoundsException.
        return main.setClassName(context, context.getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name);
    }

    /** Pairs member-1 and registers the user through the SDK's managers, as the pairing and registration screens do. */
    public RegisteringProfile pairAndRegister(String user) throws Exception {
        VeridiumMobileSDK sdk = VeridiumMobileSDK.getInstance();
        // Pairs, then registers the user with the SDK's push registration id; each step blocks
        // until it is done.
        return sdk.getSDKProvider().getEnvironmentPairingManager()
                .pair(server.issuePairingToken("member-1", user)).await()
                .getRegistrationManager().register(user, null, sdk.getPushRegistrationId()).await();
    }

    /** Stops the server and clears the program's static instances for the next start in this sandbox. */
    public void stop() throws Exception {
        server.stop();
        // Each static instance is nulled so the next startProgram builds it again in this sandbox.
        clear(VeridiumMobileSDK.class, "sInstance");
        clear(VeridiumApplication.class, "instance");
        clear(AppPreferences.class, "sInstance");
        clear(AccountModelImpl.class, "instance");
        clear(VeridiumSDK.class, "sInstance");
        clear(LicensingManager.class, "sInstance");
        clear(Analytics.class, "siAnalytics");
        // FileProvider keeps each authority's roots, and with them this start's data directory, in a static map
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Only for static fields: the null target works only for a static field.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
