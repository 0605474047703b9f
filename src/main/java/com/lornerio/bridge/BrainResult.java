package com.lornerio.bridge;

/** One reply of the assistant: the text to show and speak, and whether it ends in a question. */
public final class BrainResult {
    public final String text;
    /** Set for replies that end in a question mark, so hands-free listening reopens after them. */
    public final boolean endsInQuestion;

    public BrainResult(String text, boolean endsInQuestion) {
        this.text = text;
        this.endsInQuestion = endsInQuestion;
    }
}
