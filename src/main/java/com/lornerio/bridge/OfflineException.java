package com.lornerio.bridge;

/** The licence server could not be reached. */
public final class OfflineException extends Exception {
    public OfflineException(String message) {
        super(message);
    }
}
