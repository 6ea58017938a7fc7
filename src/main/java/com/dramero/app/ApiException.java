/*
 * An error carrying a code string and an HTTP status; status 0 means no HTTP reply was involved.
 */
package com.dramero.app;

public class ApiException extends Exception {
    public final String code;
    public final int status;

    public ApiException(String code, int status) {
        super(code + " (" + status + ")");
        this.code = code;
        this.status = status;
    }

    public ApiException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
        this.status = 0;
    }
}
