/*
 * A single global field, null until set, with no synchronization.
 */
package unnamed;

/**
 * Outcome of the face check: "1" once a check has passed.
 */
public class VerifyState {

    public static String status;
}
