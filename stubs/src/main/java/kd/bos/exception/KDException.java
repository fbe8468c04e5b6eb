/*
 * Stand-in for the platform's business exception, carrying an error code.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode.getMessage();
        if (message == null) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : errorCode.getCode();
        }
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
