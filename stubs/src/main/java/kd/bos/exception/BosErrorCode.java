/*
 * Stand-in for the platform's general error codes.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode configNotFound = new ErrorCode("configNotFound", "configuration not found: %s");
    public static final ErrorCode sQLConnection = new ErrorCode("sQLConnection", "database error: %s");
}
