package com.drateria.sdk.model.help;

public class ArrayHelper {

    /**
     * Returns the first entry that starts with the prefix, or null when none does.
     */
    public static String findFirstPrefixInStrArr(String prefix, String[] arr) {
        for (String entry : arr) {
            // A null entry throws NullPointerException.
            if (entry.startsWith(prefix)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Copies first and then second into dest, which must hold both, and returns dest.
     */
    public static <T> T[] merge(T[] first, T[] second, T[] dest) {
        // dest must hold at least first.length + second.length entries; for example, 2 + 3 needs
        // 5. Any extra slots stay untouched.
        System.arraycopy(first, 0, dest, 0, first.length);
        System.arraycopy(second, 0, dest, first.length, second.length);
        return dest;
    }
}
