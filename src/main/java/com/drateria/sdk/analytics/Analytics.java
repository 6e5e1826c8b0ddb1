/*
 * Routes SDK log lines and analytics events to a fixed array of IAnalytics sinks, which here holds
 * a single LoggingVeridium file logger. init must run first: it builds the single instance, whose
 * constructor fills the static sink array, and every forwarding method does nothing while that
 * instance is null. logString and logData are filtered by a global verbosity threshold that starts
 * at OFF. send is gated only by an enabled flag, so analytics events reach the sinks whatever the
 * threshold.
 */
package com.drateria.sdk.analytics;

import android.content.Context;
import android.os.Build;

public class Analytics {



    @SuppressWarnings("unused")
    public class Comp{
        /**
         * Short component codes passed as the component argument of the logging methods, for
         * example Comp.CORE in sendDeviceInfo.
         */
        public static final String UBA = "UBA";
        public static final String VFACE = "VFA";
        public static final String FOURF = "4FF";
        public static final String SERVER = "SER";
        public static final String CORE = "COR";
        public static final String NATIVE_BIO = "NBI";
        public static final String ANALYTICS = "ANA";
    }

    @SuppressWarnings("unused")
    public class Cat{
        /**
         * Category strings that callers can pass as the category argument of send and
         * sendDeviceInfo.
         */
        public static final String ERROR = "error";
        public static final String INFO = "info";
        public static final String EXPORT = "export";
        public static final String IMPORT = "import";
        public static final String CONFIG = "config";
        public static final String AUTH = "auth";
        public static final String ENROL = "enrol";
        public static final String ENROL_EXPORT = "enrolexport";
        public static final String EXCEPTION = "exception";
        public static final String UEXCEPTION = "uexception";
        public static final String CAMERA = "camera";
        public static final String LIVENESS = "liveness";
        public static final String SEQUENCE = "sequence";
        public static final String LICENCE = "licence";
    }


    private static final String LOG_TAG = Analytics.class.getCanonicalName();
    /**
     * Filled by the private constructor before siAnalytics is assigned, so once siAnalytics is
     * non-null the loops below always find this array set.
     */
    private static IAnalytics mAnalyticsTypes[];
    /**
     * Volatile so that the double-checked test in init sees a fully built instance from any
     * thread.
     */
    private static volatile Analytics siAnalytics = null;
    private static boolean analytics_enabled = true;
    /**
     * Threshold for logString and logData: a call passes only if its level code is at least this
     * code, so the default OFF (4) drops VERBOSE through ERROR (0 to 3).
     */
    private static Verbosity logVerbosity = Verbosity.OFF;

    public enum Verbosity {
        VERBOSE(0), DEBUG(1), INFO(2), ERROR(3), OFF(4);

        private final int code;

        Verbosity(int code) {
            this.code = code;
        }


        /**
         * Maps a numeric code back to its constant by linear search; a code with no match, such as
         * 7 or -1, falls back to ERROR rather than throwing.
         */
        public static Verbosity resolve(int code) {
            for (Verbosity type: Verbosity.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return ERROR;
        }

        /**
         * Produces the level text that the sinks receive, which LoggingVeridium writes into its
         * Verbosity column.
         */
        public static String toString(Verbosity v) {
            switch (v){
                case VERBOSE:
                    return "VERBOSE";
                case DEBUG:
                    return "DEBUG";
                case INFO:
                    return "INFO";
                case ERROR:
                    return "ERROR";
                case OFF:
                    return "OFF";
                default:
                    return "";
            }

        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The file logger is the only sink: AnalyticsGoogle stays out of the build until the analytics
     * library it needs is usable (see the README).
     */
    private Analytics(Context context) {
        mAnalyticsTypes = new IAnalytics[]{
                new LoggingVeridium(context)
        };
    }

    /**
     * Creates the singleton once with double-checked locking; later calls, even with a different
     * context, are ignored. The application context is used when present so the file logger holds
     * the process-wide context rather than a possibly short-lived one such as an activity.
     */
    public static void init(Context context) {
        if (siAnalytics == null) {
            synchronized (Analytics.class) {
                if (siAnalytics == null) {
                    Context finaleContext = context;
                    if (context.getApplicationContext() != null) {
                        finaleContext = context.getApplicationContext();
                    }
                    siAnalytics = new Analytics(finaleContext);
                }
            }
        }
    }

    /**
     * Hands raw bytes plus a describing message to each sink; the file logger stores the bytes
     * Base64-encoded in its data file and a matching row in its CSV log.
     */
    public static void logData(Verbosity verbosity, byte[] data, String component, String tag, String message) {
        // Example: with the threshold at INFO (2), a DEBUG (1) call returns here while an ERROR
        // (3) call is forwarded.
        if (verbosity.getCode() < logVerbosity.getCode()) return;
        if (siAnalytics != null) {
            for (IAnalytics mAnalyticsType : mAnalyticsTypes) {
                mAnalyticsType.log_data(data, Verbosity.toString(verbosity), component, tag, message);
            }
        }
    }

    public static void logString(Verbosity verbosity, String component, String tag, String message) {
        if (verbosity.getCode() < logVerbosity.getCode()) return;
        if (siAnalytics != null) {
            for (IAnalytics mAnalyticsType : mAnalyticsTypes) {
                mAnalyticsType.log_string(Verbosity.toString(verbosity), component, tag, message);
            }
        }
    }

    /**
     * Forwards both values unchanged to each sink; both IAnalytics implementations in this package
     * ignore them.
     */
    public static void provideCredentials(String u, String p) {
        if (siAnalytics != null) {
            for (IAnalytics mAnalyticsType : mAnalyticsTypes) {
                mAnalyticsType.provide_credentials(u, p);
            }
        }
    }

    /**
     * Not filtered by verbosity: with the file logger as sink, each event becomes a log row at
     * level ANALYTICS with category, action and label in the component, tag and message columns.
     */
    public static void send(String category, String action, String label) {
        if (siAnalytics == null) return;
        if (!analytics_enabled) return;
        for (IAnalytics mAnalyticsType : mAnalyticsTypes) {
            mAnalyticsType.send(category, action, label);
        }
    }

    /**
     * Sends device info about the user's phone
     */
    public static void sendDeviceInfo(String cat) {
        // Any RuntimeException from reading Build fields or from the sinks is swallowed, so
        // reporting device info does not throw to the caller.
        try {
            String infoMessage = "{\"DEVICE\" : " + Build.DEVICE + ",\"MODEL\" : " + Build.MODEL + ",\"MANUFACTURER\" : " + Build.MANUFACTURER + ",\"RELEASE\" : " + Build.VERSION.RELEASE + ",\"SDK_INT\" : " + Build.VERSION.SDK_INT + "}";
            Analytics.send(cat, "info", infoMessage);
            // The same text is also logged at INFO under the CORE component, which still depends
            // on the threshold.
            Analytics.logString(Verbosity.INFO, Comp.CORE,"info", infoMessage);
        } catch (RuntimeException e){
            return;
        }
    }

    /**
     * Ignored while the threshold is OFF, so a label set then is lost and logging after raising
     * the threshold keeps the previous label. When passed on, the file logger starts new files in
     * a directory named after the label.
     */
    public static void setLogLabel(String log_label) {
        if(logVerbosity == Verbosity.OFF) return;
        if (siAnalytics != null) {
          for (IAnalytics mAnalyticsType : mAnalyticsTypes) {
              mAnalyticsType.set_log_label(log_label);
          }
        }
    }

    /**
     * Makes each sink start fresh output; the file logger creates new files on its next write.
     * Also ignored while the threshold is OFF.
     */
    public static void splitLog() {
        if(logVerbosity == Verbosity.OFF) return;
        if (siAnalytics != null) {
            for (IAnalytics mAnalyticsType : mAnalyticsTypes) {
                mAnalyticsType.split_log();
            }
        }
    }

    /**
     * Takes effect for all later calls and may be called before init.
     */
    public static void setLogVerbosity(Verbosity verbosity) {
        logVerbosity = verbosity;
    }
}
