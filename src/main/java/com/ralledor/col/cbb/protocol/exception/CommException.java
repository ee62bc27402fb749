package com.ralledor.col.cbb.protocol.exception;

/**
 * Communication failure, told apart by its code (for example 88888888 NOT_IN_CACHE,
 * 11 FAILED_CONNECT_TARGET_DEV).
 */
public class CommException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor; callers branch on it, as the tests do with 88888888 and 11.
     */
    private final int code;

    public CommException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CommException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
