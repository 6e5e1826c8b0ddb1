package com.drateria.sdk.fourf;

/**
 * Device quirks the FourF screen and cameras ask about. No device here needs one, so each answers
 * as for a device that works to the camera APIs.
 */
public class SupportDefinition {

    /** Torch off during capture (devices whose torch blinds the sensor at close range). */
    public static boolean disableTorch = false;

    /**
     * Every answer is a fixed constant with no device check, so supporting a device quirk means
     * changing the value returned here.
     */
    public static boolean canPreviewZoom() {
        return true;
    }

    public static boolean use_metering_areas() {
        return true;
    }

    public static boolean requires_capture_abort() {
        return false;
    }

    public static boolean forceManualFocus() {
        return false;
    }

    public static boolean unreliableFocusDistanceCapable() {
        return false;
    }

    public static boolean use_approximate_fov_only() {
        return false;
    }

    public static boolean override_min_focus_distance() {
        return false;
    }

    /**
     * The class holds only static answers, so no instance is ever made.
     */
    private SupportDefinition() {
    }
}
