/*
 * Runs at most one sensor capture session at a time and tags it with named markers.
 * startEventCapture checks the profile's UBA setting and whether the device reports both a
 * gyroscope and an accelerometer, then builds and starts a SensorCapturer. addUBAEvent adds
 * markers to the running session, snapshotEventCapture asks it for an interim capture, and
 * stopEventCapture ends it and returns its data. The started flag and the capturer are shared
 * state, and every locked section locks on the class object, so one lock covers all instances.
 * Calls made before start or after stop are logged and ignored, except snapshot, which hands null
 * to its callback.
 */
package com.drateria.mobilesdk.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.pairing.PairedEnvironmentProvider;

import java.util.concurrent.TimeUnit;

import sensor.capture.CaptureData;
import sensor.capture.SensorCapturer;

public class UBAManager {

    public static final String UBA_EVENT_START = "Start";
    public static final String UBA_EVENT_ACCEPT_TRANSACTION_TEXT = "acceptTransactionText";
    public static final String UBA_EVENT_QR_SCAN = "QRScan";
    public static final String UBA_EVENT_AUTHENTICATION_END = "AuthenticationEnd";

    /**
     * Passed straight to SensorCapturer.startCapture as its sampling delay.
     */
    private static final int UBA_SAMPLING_DELAY = 10;
    /**
     * TimeUnit converts 30 seconds to 30000 milliseconds, the capture timeout given to
     * startCapture.
     */
    private static final long UBA_CAPTURE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    private final Context mContext;
    private final PackageManager mPackageManager;
    private SensorCapturer mUbaEventManager;
    /**
     * Volatile so that the unsynchronized checks in snapshotEventCapture and stopEventCapture
     * see updates made on other threads.
     */
    private volatile boolean mIsStarted = false;

    public UBAManager(Context applicationContext) {
        mContext = applicationContext;
        mPackageManager = applicationContext.getPackageManager();
    }

    public void addUBAEvent(final String eventName) {
        synchronized (UBAManager.class) {
            // Both checks are needed: a marker added when either fails is only logged and dropped.
            if(mIsStarted && mUbaEventManager != null) {
                Timber.i("UBA event added event=%s", eventName);
                mUbaEventManager.addMarker(eventName);
            } else {
                Timber.i("UBA not started; skipped event=%s", eventName);
            }
        }
    }

    public void snapshotEventCapture(SensorCapturer.CaptureCallback cb) {
        // When capture is not running, the callback runs at once on the caller's thread with null.
        if (!mIsStarted) {
            cb.onCaptured(null);
            return;
        }
        mUbaEventManager.requestCapture(null, cb);
    }

    /**
     * A null profileId skips the settings lookup and treats UBA as enabled. A profile of no paired
     * environment disables it.
     */
    public void startEventCapture(final String profileId, final String startEventName) {
        // Starts as true so that a null profileId skips the lookup below and counts as enabled.
        boolean ubaEnabled = true;
        if (profileId != null) {
            PairedEnvironmentProvider environmentProvider = VeridiumMobileSDK.getInstance().getSDKProvider()
                    .getProfilesManager().getEnvironmentProvider(profileId);
            if (environmentProvider != null) {
                ubaEnabled = environmentProvider.getEnvironmentStorage().getSystemSettings().isUbaEnabled();
            } else {
                ubaEnabled = false;
            }
        }

        // The profile lookup above runs outside the lock; only the checks and the state change are
        // serialized.
        synchronized (UBAManager.class) {
            if(!ubaEnabled) {
                Timber.w("UBA is not enabled");
                return;
            } else if(mIsStarted) {
                Timber.w("UBA is already started");
                return;
            } else if(!isGyroscopeSupported()) {
                Timber.w("This device does not have a gyroscope. UBA disabled");
                return;
            } else if(!isAccelerometerSupported()) {
                Timber.w("This device does not have an accelerometer. UBA disabled");
                return;
            }

            // The flag and the new capturer are set together under the lock, so addUBAEvent never
            // sees one without the other.
            mIsStarted = true;
            // Each session gets a fresh capturer built on the system sensor service.
            mUbaEventManager = new SensorCapturer((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
            mUbaEventManager.startCapture(startEventName, UBA_SAMPLING_DELAY, UBA_CAPTURE_TIMEOUT);
            Timber.i("UBA started with event=%s", startEventName);
        }
    }

    /**
     * Returns null when capture is not running. The flag is checked again under the lock that
     * start also holds, so only one of two concurrent stops gets the result.
     */
    public CaptureData stopEventCapture(final String endEventName) {
        CaptureData r = null;
        // The unlocked first check avoids taking the lock when nothing is running.
        if(mIsStarted) {
            synchronized (UBAManager.class) {
                if(mIsStarted) {
                    mIsStarted = false;
                    r = mUbaEventManager.stopCapture(endEventName);
                    // Clearing the capturer makes later addUBAEvent calls take the skip branch.
                    mUbaEventManager = null;
                    Timber.i("UBA stopped with event=%s", endEventName);
                    return r;
                }
            }
        }
        Timber.i("UBA is not started. Ignoring event=%s", endEventName);
        return r;
    }

    /**
     * Returns the manager held by the SDK provider instead of a static field, so the SDK must be
     * set up first.
     */
    public static UBAManager getInstance() {
        return VeridiumMobileSDK.getInstance().getSDKProvider().getUBAManager();
    }

    private boolean isAccelerometerSupported() {
        return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    private boolean isGyroscopeSupported() {
        return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * Applies the same two feature checks that startEventCapture makes before it starts.
     */
    public boolean isUbaSupported() {
        return isGyroscopeSupported() && isAccelerometerSupported();
    }
}
