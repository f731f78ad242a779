// Stand-in for xUtils 2 HttpException: HTTP status (or 0 for an I/O error) plus message.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
