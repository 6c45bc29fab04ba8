/*
 * Static float and string helpers with no state. A linear step between two floats is given under
 * two names with one formula, and the string helpers concatenate in argument order. A null part
 * appends as "null", following StringBuilder and string concatenation rules.
 */
package app.math;

/**
 * Small float and string helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * (end - start) * fraction + offset; callers pass the start again as offset.
     */
    public static float lerp(float end, float start, float fraction, float offset) {
        // For example, lerp(10, 2, 0.25, 2) = 8 × 0.25 + 2 = 4. Nothing is clamped, so a fraction
        // outside 0 to 1 extrapolates.
        return (end - start) * fraction + offset;
    }

    /**
     * Same formula as lerp.
     */
    public static float interpolate(float end, float start, float fraction, float offset) {
        return (end - start) * fraction + offset;
    }

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String join(int capacity, String first, String second, String third) {
        // capacity only presizes the builder; the result equals join(first, second, third).
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    public static int lengthPlus(String text, int extra) {
        return text.length() + extra;
    }

    public static String sizedString(int capacity, String text) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(text);
        return builder.toString();
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String text) {
        // trim strips every character up to U+0020, so tabs and newlines alone count as blank.
        return text == null || text.trim().isEmpty();
    }
}
