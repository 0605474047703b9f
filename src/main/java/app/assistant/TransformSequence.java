package app.assistant;

import java.util.Iterator;

/**
 * Iterable view over a MappingSequence. Each iterator() call starts a fresh pass.
 */
public final class TransformSequence implements Iterable, y0.a_2 {
    public final MappingSequence source;

    public TransformSequence(MappingSequence sequence) {
        this.source = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new c1.b(this.source);
    }
}
