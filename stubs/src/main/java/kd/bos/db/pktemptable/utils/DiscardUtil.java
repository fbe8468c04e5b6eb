/*
 * Stand-in for the platform's marker for a deliberately ignored result.
 */
package kd.bos.db.pktemptable.utils;

public class DiscardUtil {

    public static void discard() {
        kd.bos.util.DisCardUtil.discard();
    }
}
