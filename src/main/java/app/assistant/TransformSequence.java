package app.assistant;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Iterable view over a MappingSequence. Each iterator() call starts a fresh pass.
 */
public final class TransformSequence implements Iterable, KMappedMarker {
    public final MappingSequence source;

    public TransformSequence(MappingSequence sequence) {
        this.source = sequence;
    }

    @Override
    public final Iterator iterator() {
        return new DelimitedRangesIterator(this.source);
    }
}
