package com.drateria.sdk.util;

/**
 * Static string checks; a null argument never throws.
 */
public class Strings {

    /**
     * True for null or "", false for any other text, including text of only spaces.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
