/*
 * Stand-in for the platform's marker for a deliberately ignored result.
 */
package kd.bos.util;

public class DisCardUtil {

    public static void discard() {
        // marks a deliberately ignored exception or value
    }
}
