/*
 * Throws IllegalArgumentException when expression is false, formatting message with values through
 * String.format only in that case.
 */
package app.util;

public class Validate {
    public static void isTrue(final boolean expression, final String message, final Object... values) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(message, values));
        }
    }
}
