package com.drateria.sdk.orchestrator.internal.core;

import android.content.Context;

import com.drateria.sdk.log.Timber;

import java.io.File;

/**
 * The SDK's log file: Timber writes to a file in the app's cache the messages that the level lets
 * through, and the debug screen exports it.
 */
public final class LoggingConfiguration {

    private static final String LOG_DIR = "logs";
    private static final String LOG_FILE = "sdk.log";

    private LoggingConfiguration() {
    }

    public static void configure(Context context) {
        File dir = new File(context.getCacheDir(), LOG_DIR);
        // The result is not needed: mkdirs also returns false when the directory already exists.
        dir.mkdirs();
        Timber.setFile(new File(dir, LOG_FILE));
    }

    /**
     * The lowest priority (a Log constant) written to the file; a negative level, as when debug is
     * off, writes none.
     */
    public static void setLevel(int level) {
        Timber.setFileLevel(level);
    }

    /** The log files written so far (none before the first line). */
    public static File[] getLoggingFiles(Context context) {
        // listFiles returns null when the directory does not exist, as before configure, hence the
        // empty array.
        File[] files = new File(context.getCacheDir(), LOG_DIR).listFiles();
        return files == null ? new File[0] : files;
    }
}
