package com.drateria.sdk.log;

import android.util.Log;

/**
 * The SDK's logger: Timber's calling shape (a format string with arguments, with or without a
 * throwable first, and an explicit tag for one call) written to the platform log.
 */
public final class Timber {

    private static final String DEFAULT_TAG = "DrateRia";

    private static final Tree DEFAULT = new Tree(DEFAULT_TAG);

    private Timber() {
    }

    /** A tree that logs the next calls under the given tag. */
    public static Tree tag(String tag) {
        return new Tree(tag);
    }

    public static void v(String message, Object... args) {
        DEFAULT.v(message, args);
    }

    public static void d(String message, Object... args) {
        DEFAULT.d(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        DEFAULT.log(Log.DEBUG, t, message, args);
    }

    public static void d(Throwable t) {
        DEFAULT.log(Log.DEBUG, t, null);
    }

    public static void i(String message, Object... args) {
        DEFAULT.i(message, args);
    }

    public static void w(String message, Object... args) {
        DEFAULT.log(Log.WARN, null, message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        DEFAULT.log(Log.WARN, t, message, args);
    }

    public static void w(Throwable t) {
        DEFAULT.log(Log.WARN, t, null);
    }

    public static void e(String message, Object... args) {
        DEFAULT.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        DEFAULT.log(Log.ERROR, t, message, args);
    }

    public static void e(Throwable t) {
        DEFAULT.log(Log.ERROR, t, null);
    }

    public static final class Tree {
        private final String tag;

        Tree(String tag) {
            this.tag = tag;
        }

        public void v(String message, Object... args) {
            log(Log.VERBOSE, null, message, args);
        }

        public void d(String message, Object... args) {
            log(Log.DEBUG, null, message, args);
        }

        public void i(String message, Object... args) {
            log(Log.INFO, null, message, args);
        }

        public void e(String message, Object... args) {
            log(Log.ERROR, null, message, args);
        }

        void log(int priority, Throwable t, String message, Object... args) {
            // Arguments are formatted only when there are any, so a message with a stray '%' and
            // no arguments is logged as it is.
            String text = message == null ? "" : message;
            if (args != null && args.length > 0) {
                text = String.format(text, args);
            }
            if (t != null) {
                text = text.isEmpty() ? Log.getStackTraceString(t) : text + "\n" + Log.getStackTraceString(t);
            }
            Log.println(priority, tag, text);
        }
    }
}
