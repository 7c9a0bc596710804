// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.exception;

import java.io.Serializable;

/** An error code and its message (the message may hold {0}-style placeholders). */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
