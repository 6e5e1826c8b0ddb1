package com.drateria.sdk.analytics;

/**
 * A sink that Analytics fans every call out to; levels arrive as Analytics.Verbosity.toString
 * names.
 */
public interface IAnalytics {

    void send(String cat, String act, String lab);

    void provide_credentials(String secret, String token);

    void log_data(byte[] data, String level, String component, String tag, String message);

    /**
     * Takes the same fields as log_data, without the byte payload.
     */
    void log_string(String level, String component, String tag, String message);

    void set_log_label(String log_label);

    void split_log();
}
