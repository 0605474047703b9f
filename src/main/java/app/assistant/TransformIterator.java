package app.assistant;

import com.lornerio.bridge.NotificationMapper;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class TransformIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public final MappingSequence sequence;

    /**
     * The source must be a FilteringSequence and the transform a NotificationMapper, so only kind 0 sequences
     * work here.
     */
    public TransformIterator(MappingSequence mappingSequence) {
        this.sequence = mappingSequence;
        this.iterator = new FilteringIterator((FilteringSequence) mappingSequence.source);
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The mapping runs lazily, once per next().
        return ((NotificationMapper) this.sequence.transform).invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        // Read-only: remove always throws.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
