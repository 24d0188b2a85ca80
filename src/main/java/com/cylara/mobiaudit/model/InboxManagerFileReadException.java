/*
 * Unchecked wrapper around the cause of a read failure, so callers need not declare it.
 */
package com.cylara.mobiaudit.model;

/**
 * An inbox file could not be read.
 */
public class InboxManagerFileReadException extends RuntimeException {

    public InboxManagerFileReadException(Throwable cause) {
        super(cause);
    }
}
