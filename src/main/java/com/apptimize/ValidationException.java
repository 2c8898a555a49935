/*
 * Unchecked, so callers catch it only where they choose; UrlFetcher.fetch does.
 */
package com.apptimize;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
