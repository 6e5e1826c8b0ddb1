package com.drateria.sdk.client.util;

/**
 * The same calls as java.util.Objects, to which it hands them on.
 */
public class Objects {

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        return java.util.Objects.hash(values);
    }
}
