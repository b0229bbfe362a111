/*
 * String helpers: one fits text to a fixed width, by zero-padding on the left or keeping the tail,
 * and one builds random alphanumeric text from a single shared SecureRandom.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Random;

public class RandomUtil {

    private static final String ALPHANUMERIC =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();

    /**
     * Fits text to exactly length characters: longer text keeps its last length characters,
     * shorter text is padded on the left with '0'.
     */
    public static String fitLength(String text, int length) {
        if (text.length() >= length) {
            // fitLength("12345", 3) gives "345", and length 0 gives "".
            return text.substring(text.length() - length);
        }
        // fitLength("7", 3) adds two zeros and gives "007".
        StringBuilder sb = new StringBuilder(length);
        for (int i = text.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }

    /** length random characters from [0-9A-Za-z]. */
    public static String randomString(int length) {
        // Math.max keeps a negative length from reaching the StringBuilder constructor, which
        // would throw; the loop then appends nothing.
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
