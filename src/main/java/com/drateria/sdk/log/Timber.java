package com.drateria.sdk.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * The SDK's logger: Timber's calling shape (a format string with arguments, with or without a
 * throwable first, and an explicit tag for one call) written to the platform log, and also to a
 * file when one is set (see setFile).
 */
public final class Timber {

    private static final String DEFAULT_TAG = "DrateRia";

    /**
     * One shared tree serves the static calls, all of them under DEFAULT_TAG.
     */
    private static final Tree DEFAULT = new Tree(DEFAULT_TAG);

    private static File sFile;
    /**
     * At -1, nothing goes to a file until setFileLevel gets a non-negative level, even after
     * setFile.
     */
    private static int sFileLevel = -1;

    private Timber() {
    }

    /** Also appends the messages that the file level lets through to the file (none when null). */
    public static synchronized void setFile(File file) {
        sFile = file;
    }

    /** The lowest priority (a Log constant) written to the file; a negative level writes none. */
    public static synchronized void setFileLevel(int level) {
        sFileLevel = level;
    }

    /**
     * This is synchronized on the class, like setFile and setFileLevel, so lines from several
     * threads do not interleave and a settings change is seen at once.
     */
    private static synchronized void writeToFile(int priority, String tag, String text) {
        if (sFile == null || sFileLevel < 0 || priority < sFileLevel) {
            return;
        }
        // The file is opened in append mode for each line and closed right away, so each line is
        // written out before this returns and no handle stays open.
        try (Writer writer = new FileWriter(sFile, true)) {
            // priority indexes "??VDIWEA" and must be a Log constant from 2 to 7. For example,
            // Log.VERBOSE (2) gives 'V' and Log.ASSERT (7) gives 'A'.
            writer.write(String.format(Locale.US, "%tF %<tT.%<tL %c/%s: %s%n",
                    System.currentTimeMillis(), "??VDIWEA".charAt(priority), tag, text));
        } catch (IOException e) {
            // A log line that can't be written is dropped; the platform log still has it.
        }
    }

    /** A tree that logs the next calls under the given tag. */
    public static Tree tag(String tag) {
        // Each call makes a new tree; the file settings are static, so every tree shares them.
        return new Tree(tag);
    }

    public static void v(String message, Object... args) {
        DEFAULT.v(message, args);
    }

    public static void d(String message, Object... args) {
        DEFAULT.d(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        // Tree has no public method that takes a throwable, so these calls go to log directly.
        DEFAULT.log(Log.DEBUG, t, message, args);
    }

    public static void d(Throwable t) {
        // With a null message and no arguments, the text is the stack trace alone.
        DEFAULT.log(Log.DEBUG, t, null);
    }

    public static void i(String message, Object... args) {
        DEFAULT.i(message, args);
    }

    public static void w(String message, Object... args) {
        // Tree has no w method, so warnings always go through log.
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
                // This uses the default locale, and a bad format throws IllegalFormatException to
                // the caller.
                text = String.format(text, args);
            }
            if (t != null) {
                // With no message, the trace stands alone instead of following an empty line.
                text = text.isEmpty() ? Log.getStackTraceString(t) : text + "\n" + Log.getStackTraceString(t);
            }
            // The platform log comes first, then the file, which gets the same text, trace
            // included.
            Log.println(priority, tag, text);
            writeToFile(priority, tag, text);
        }
    }
}
