/*
 * Routes log text, binary log data, credentials and events into Analytics under the "VFA"
 * category. logString also echoes the message to Timber under the same tag, for the verbosities
 * its switch handles. @Keep keeps these members from being removed or renamed by code shrinking,
 * so callers that look them up by name still find them.
 */
package com.drateria.sdk.vface;

import androidx.annotation.Keep;

import com.drateria.sdk.analytics.Analytics;
import com.drateria.sdk.log.Timber;

@Keep
public class PlatformLoggerConnector {

    @Keep
    public void logString(int level, String tag, String msg) {
        Analytics.Verbosity verbosity = Analytics.Verbosity.resolve( level );
        Analytics.logString( verbosity, "VFA", tag, msg );

        // Verbosities without a case here reach only Analytics. The tag argument goes only to
        // Analytics, while Timber always uses "VFA".
        switch (verbosity) {
            case VERBOSE:
                Timber.tag("VFA").v(msg);
                break;
            case DEBUG:
                Timber.tag("VFA").d(msg);
                break;
            case INFO:
                Timber.tag("VFA").i(msg);
                break;
            case ERROR:
                Timber.tag("VFA").e(msg);
                break;
        }
    }

    @Keep
    public void logData(int level, byte[] data, String tag, String msg) {
        Analytics.logData( Analytics.Verbosity.resolve( level ), data, "VFA", tag, msg );
    }

    @Keep
    public void provideLogCredentials(String accountName,String accountSecret) {
        Analytics.provideCredentials( accountName, accountSecret );
    }

    @Keep
    public void sendEvent(String eventName, String eventData) {
        Analytics.send( "VFA", eventName, eventData );
    }

}
