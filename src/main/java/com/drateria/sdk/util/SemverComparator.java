package com.drateria.sdk.util;

import java.util.Comparator;

/**
 * Orders version strings as semantic versioning does: the dot-separated core parts compare as
 * numbers and a missing part counts as 0 ("3.6" equals "3.6.0", "3.5.2" is below "3.6"); a
 * pre-release ("3.6.0-rc.1") comes before its release; build metadata after "+" is ignored.
 */
public class SemverComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        // Build metadata is cut first, then the text is split once at the first '-'. For example,
        // "1.0.0-rc-1+b5" gives core "1.0.0" and pre-release "rc-1".
        String[] a = first.split("\\+", 2)[0].split("-", 2);
        String[] b = second.split("\\+", 2)[0].split("-", 2);

        String[] coreA = a[0].split("\\.");
        String[] coreB = b[0].split("\\.");
        for (int i = 0; i < Math.max(coreA.length, coreB.length); i++) {
            // A core part that is not a number makes parseLong throw NumberFormatException.
            long partA = i < coreA.length ? Long.parseLong(coreA[i]) : 0;
            long partB = i < coreB.length ? Long.parseLong(coreB[i]) : 0;
            if (partA != partB) {
                return Long.compare(partA, partB);
            }
        }

        // With equal cores a release is above any of its pre-releases.
        if (a.length == 1 || b.length == 1) {
            // Length 1 means a release. For a release A against a pre-release B, compare(2, 1)
            // gives 1, so A is higher.
            return Integer.compare(b.length, a.length);
        }

        // Pre-release identifiers: numbers as numbers, numbers below text, text by characters;
        // when all shared ones are equal, the shorter list is the lower.
        String[] preA = a[1].split("\\.");
        String[] preB = b[1].split("\\.");
        for (int i = 0; i < Math.min(preA.length, preB.length); i++) {
            boolean numericA = preA[i].matches("\\d+");
            boolean numericB = preB[i].matches("\\d+");
            int result;
            if (numericA && numericB) {
                result = Long.compare(Long.parseLong(preA[i]), Long.parseLong(preB[i]));
            } else if (numericA != numericB) {
                // A number is below text, e.g. "1" is below "alpha".
                result = numericA ? -1 : 1;
            } else {
                // compareTo orders by UTF-16 code units, so "RC" is below "rc".
                result = preA[i].compareTo(preB[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        // For example, "rc.1" is below "rc.1.1".
        return Integer.compare(preA.length, preB.length);
    }
}
