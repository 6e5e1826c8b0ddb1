package com.drateria.sdk.fourf;

/**
 * Stand-in for the settings holder of the 4F vendor capture engine (a vendor library that is not
 * in the build): it only keeps the settings the app and the 4F screens read and write.
 */
public final class ExportConfig {

    private static volatile boolean enrollmentHandSelectionEnabled;
    private static volatile boolean agentMode;

    public static void setEnrollmentHandSelectionEnabled(boolean enabled) {
        enrollmentHandSelectionEnabled = enabled;
    }

    public static boolean getAgentMode() {
        return agentMode;
    }

    private ExportConfig() {
    }
}
