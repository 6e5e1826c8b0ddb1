/*
 * Checks that versions compare part by part as numbers, so 10 beats 9. Missing parts count as
 * zero, pre-releases sort below their release, and build metadata is ignored.
 */
package com.drateria.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SemverComparatorTest {

    @Test
    public void comparesPartsAsNumbersWithPreReleasesBelowTheirRelease() {
        SemverComparator comparator = new SemverComparator();
        assertTrue(comparator.compare("3.10.0", "3.9.2") > 0);
        assertEquals(0, comparator.compare("3.6", "3.6.0"));
        assertTrue(comparator.compare("3.7.0-rc1", "3.7.0") < 0);
        assertEquals(0, comparator.compare("3.7.0+build5", "3.7.0"));
    }
}
