/*
 * Exception carrying an HTTP status code, with a retry flag that starts false.
 */
package com.valrolin.proxy;

public class HttpStatusException extends Exception {
    public int statusCode;
    public boolean retryable;

    public HttpStatusException(int status) {
        super("HTTP Response Error: " + status);
        retryable = false;
        this.statusCode = status;
    }

}
