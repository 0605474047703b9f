package com.lornerio.bridge;

/** A failed Gemini request; the message is written to be spoken to the user as it is. */
public final class RequestException extends RuntimeException {
    public RequestException(String message) {
        super(message);
    }

    /** code: the HTTP code behind the failure, 0 when there is none (not kept). */
    public RequestException(String message, int code) {
        super(message);
    }
}
