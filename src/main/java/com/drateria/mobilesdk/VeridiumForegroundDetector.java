/*
 * Tracks whether any of the app's activities are visible (started, not stopped) or in the
 * foreground (resumed, not paused). It does this by counting lifecycle callbacks from one eager
 * singleton that initialize registers with the Application. Listeners hear true when the visible
 * count leaves zero and false when it returns to zero. A stop caused by a configuration change
 * suppresses both that background event and the matching foreground event.
 */
package com.drateria.mobilesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper class with utility methods for determining whether the app or its current activities are
 * visible to the user.
 */
public class VeridiumForegroundDetector implements Application.ActivityLifecycleCallbacks {

    private static final VeridiumForegroundDetector sInstance = new VeridiumForegroundDetector();

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; it drives listener
     * notifications.
     */
    private int visibleActivityCount = 0;
    /**
     * Incremented on resume and decremented on pause; it backs isAppInForeground only.
     */
    private int foregroundActivityCount = 0;

    private static boolean sIsInitialized;

    private List<ForegroundStateChangeListener> mForegroundStateChangeListeners =
        new LinkedList<>();
    /**
     * Set on each stop and consumed by the next start, so one configuration change spans the
     * stop/start pair.
     */
    private boolean mIsChangingConfigurations;

    private VeridiumForegroundDetector() {
    }

    /**
     * Registers the detector for the application's activity lifecycle callbacks, once.
     */
    public synchronized static void initialize(Application application) {
        if (!sIsInitialized) {
            application.registerActivityLifecycleCallbacks(sInstance);
            sIsInitialized = true;
        }
    }

    public void addOnForegroundStateChangeListener(ForegroundStateChangeListener listener) {
        mForegroundStateChangeListeners.add(listener);
        // The new listener gets the current state at once, taken from the resumed count rather
        // than the visible count.
        listener.onForeground(isAppInForeground());
    }

    public void removeOnForegroundStateChangeListener(ForegroundStateChangeListener listener) {
        mForegroundStateChangeListeners.remove(listener);
    }

    private void notifyForegroundStateChangeListeners(boolean foreground) {
        for (ForegroundStateChangeListener listener : mForegroundStateChangeListeners) {
            listener.onForeground(foreground);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // No-op.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Rotation example: the stop with isChangingConfigurations true takes the count from 1 to
        // 0 without a background event; the recreated activity's start takes it from 0 to 1 with
        // skipForeground true, so no foreground event follows either.
        boolean skipForeground = mIsChangingConfigurations;
        mIsChangingConfigurations = false;
        if (visibleActivityCount++ == 0 && !skipForeground) {
            notifyForegroundStateChangeListeners(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        foregroundActivityCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mIsChangingConfigurations = activity.isChangingConfigurations();
        boolean skipBackground = mIsChangingConfigurations;
        // Pre-decrement: the last visible activity stopping takes the count from 1 to 0 and fires
        // the background event.
        if (--visibleActivityCount == 0 && !skipBackground) {
            notifyForegroundStateChangeListeners(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // No-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No-op
    }

    public static VeridiumForegroundDetector getInstance() {
        return sInstance;
    }

    public boolean isAppInForeground() {
        return foregroundActivityCount > 0;
    }

    public boolean isAppVisible() {
        return visibleActivityCount > 0;
    }

    public interface ForegroundStateChangeListener {
        void onForeground(boolean foreground);
    }

}
