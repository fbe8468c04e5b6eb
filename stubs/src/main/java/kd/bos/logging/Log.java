/*
 * Stand-in for the platform's logging interface.
 */
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void info(String msg);

    void info(String msg, Throwable e);

    void info(String format, String arg);
}
