/*
 * Tests whether a string is null or has no characters.
 */
package scanclient.util;

public final class StringUtils {

    private StringUtils() {}

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
