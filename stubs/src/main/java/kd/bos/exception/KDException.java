// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.exception;

import java.text.MessageFormat;

/** The platform's base runtime exception: a message and an {@link ErrorCode}. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(formatMessage(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(formatMessage(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    static String formatMessage(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        return MessageFormat.format(msg, args);
    }
}
