/*
 * Computes the check character from the first 17 digits using fixed weights and returns the
 * completed 18-character number.
 */
package unnamed;

/**
 * Check character of an 18-digit resident ID number (GB 11643).
 */
public class IdCardUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * @return the first 17 digits of id followed by their check character, so a valid 18-character
     *         number equals its result; "" when id is null or its first 17 characters are not
     *         all digits (never equal to a non-empty input)
     */
    public static String computeCheckCode(String id) {
        if (id == null || id.length() < WEIGHTS.length) {
            return "";
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return "";
            }
            sum += (c - '0') * WEIGHTS[i];
        }
        // sum % 11 picks a character from CHECK_CODES: seventeen zeros give sum 0 and check '1',
        // and a sum of 2 gives 'X'. Characters after the 17th are neither checked nor kept.
        return id.substring(0, WEIGHTS.length) + CHECK_CODES.charAt(sum % 11);
    }
}
