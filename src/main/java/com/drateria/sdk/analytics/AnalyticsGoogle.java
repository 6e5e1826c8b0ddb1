/*
 * Implements IAnalytics with send as its only working method: the first send builds a tracker from
 * the stored context and keeps it, and each send passes category, action and label into a chained
 * builder and hands the result to the tracker. The logging, label, split and credential methods do
 * nothing.
 */
package com.drateria.sdk.analytics;

import android.content.Context;

import p1.b_2;
import p1.c_2;
import p1.f_2;

public class AnalyticsGoogle implements IAnalytics {

    private final Context analyticsContext;

    public AnalyticsGoogle(Context context) {
        this.analyticsContext = context;
    }

    private f_2 analyticsTracker;

    /**
     * Synchronized so concurrent first sends create only one tracker; once set, the same tracker
     * is returned on every later call.
     */
    private synchronized f_2 getDefaultTracker() {
        if(analyticsTracker == null){
            b_2 analytics = b_2.i(analyticsContext);
            analyticsTracker  = analytics.k("UA-000000000-0");
        }
        return analyticsTracker;
    }

    @Override
    public void send(String cat, String act, String lab) {
        analyticsTracker = getDefaultTracker();
        // If no tracker could be obtained the event is dropped instead of failing.
        if(analyticsTracker != null){
            analyticsTracker.f(new c_2()
                    .d(act)
                    .c(lab)
                    .e(cat)
                    .a());
        }
    }

    @Override
    public void provide_credentials(String secret, String token) {
        //not used in this implementation
    }

    @Override
    public void log_data(byte[] data, String level, String component, String tag, String message) {
        //not supported
    }

    @Override
    public void log_string(String level, String component, String tag, String message) {
        //not supported
    }

    @Override
    public void set_log_label(String log_label) {
        //not supported
    }

    @Override
    public void split_log() {
        //not supported
    }


}
