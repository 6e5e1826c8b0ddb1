package com.drateria.sdk.model.help;

public class StringHelper {

    /**
     * True for null, "" and text of only white space.
     */
    public static boolean isNullOrWhiteSpace(String value) {
        // trim drops only characters up to U+0020, so a no-break space counts as text.
        return value == null || value.trim().isEmpty();
    }
}
