package com.lornerio.bridge;

/** A failed Gemini request; the message is written to be spoken to the user as it is. */
public final class RequestException extends RuntimeException {
    /** The HTTP code behind the failure, 0 when there is none. */
    public final int code;

    public RequestException(String message) {
        this(message, 0);
    }

    public RequestException(String message, int code) {
        super(message);
        this.code = code;
    }
}
