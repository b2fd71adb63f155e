package com.rentalin.ext;

/** Thrown when the snaplet framework answers a request with an error.
*/
public class FrameworkException extends Exception {

    /** Creates an exception with the given message.

            @param message The message.*/
    public FrameworkException(String message) {
        super(message);
    }
}
