/*
 * Unchecked service exception that can carry an optional integer error code along with its
 * message.
 */
package com.elrotec.base.common.exception;

public final class OdinServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    /**
     * 错误码
     */
    private Integer code;

    public OdinServiceException() {
        super();
    }

    public OdinServiceException(Throwable cause) {
        super(cause);
    }

    public OdinServiceException(String message) {
        super(message);
    }

    public OdinServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The only constructor that sets code; an exception built any other way returns null from
     * getCode.
     */
    public OdinServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
