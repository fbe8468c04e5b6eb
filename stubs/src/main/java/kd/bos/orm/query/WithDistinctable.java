/*
 * Stand-in for the platform's "count distinct values" option.
 */
package kd.bos.orm.query;

public class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
