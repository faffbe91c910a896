/*
 * Checks that RandomUtils.randomBytes returns exactly the requested count and rejects a negative
 * one with a fixed message. Also checks how ArrayUtils.indexOf and indexOfFrom treat start
 * positions, nulls and misses.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AppUtilTest {

    @Test
    public void randomBytesGivesTheCountAskedAndRefusesANegativeOne() {
        assertEquals(16, RandomUtils.randomBytes(16).length);
        assertEquals(0, RandomUtils.randomBytes(0).length);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> RandomUtils.randomBytes(-1));
        assertEquals("Count cannot be negative.", refused.getMessage());
    }

    @Test
    public void indexOfFindsValuesAndNullsFromTheStart() {
        String[] values = {"a", null, "b", "a"};
        assertEquals(0, ArrayUtils.indexOf(values, "a"));
        assertEquals(3, ArrayUtils.indexOfFrom(values, "a", 1));
        // A start of -5 acts as the beginning, and null is matched as a value, found at index 1.
        assertEquals(1, ArrayUtils.indexOfFrom(values, null, -5));
        assertEquals(-1, ArrayUtils.indexOf(values, 1));
        // A start past the end, 9 in an array of 4, finds nothing.
        assertEquals(-1, ArrayUtils.indexOfFrom(values, "b", 9));
        assertEquals(-1, ArrayUtils.indexOf(null, "a"));
    }
}
