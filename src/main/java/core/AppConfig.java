package core;

/**
 * Build settings of the app.
 */
public final class AppConfig {

    /**
     * The Play Integrity cloud project number; null leaves the SDK's own default.
     */
    public static Long playIntegrityCloudProject = null;

    /**
     * Holds only static settings, so it is never instantiated.
     */
    private AppConfig() {
    }
}
