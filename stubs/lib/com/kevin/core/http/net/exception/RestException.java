/* Stand-in for the maker's in-house library com.kevin.core (not served): RestException, thrown by
 * RestClient when the server answers a non-zero code (that code and message) or when the request
 * itself fails (a negative code). Unchecked, as callers call execute() without a throws clause. */
package com.kevin.core.http.net.exception;

public class RestException extends RuntimeException {

    private final int code;

    public RestException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
