/*
 * Fills a new array of count bytes from one shared java.util.Random; count 0 gives an empty array
 * and a negative count throws IllegalArgumentException.
 */
package app.util;

import java.util.Random;

public class RandomUtils {
    private static final Random random = new Random();

    public static byte[] randomBytes(final int count) {
        Validate.isTrue(count >= 0, "Count cannot be negative.");
        final byte[] result = new byte[count];
        random.nextBytes(result);
        return result;
    }
}
