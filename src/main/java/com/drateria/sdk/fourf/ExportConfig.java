package com.drateria.sdk.fourf;

/**
 * The FourF capture settings the app sets and the FourF screens and engine read.
 */
public final class ExportConfig {

    /**
     * Volatile so a value the app sets is seen by capture code on other threads. Both default to
     * false.
     */
    private static volatile boolean enrollmentHandSelectionEnabled;
    private static volatile boolean agentMode;

    /**
     * Lets the user choose the hand to enrol (the hand switch is shown during enrolment).
     */
    public static void setEnrollmentHandSelectionEnabled(boolean enabled) {
        enrollmentHandSelectionEnabled = enabled;
    }

    public static boolean isEnrollmentHandSelectionEnabled() {
        return enrollmentHandSelectionEnabled;
    }

    public static boolean getAgentMode() {
        return agentMode;
    }

    private ExportConfig() {
    }
}
