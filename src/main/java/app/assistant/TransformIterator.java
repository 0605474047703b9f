package app.assistant;

import app.assistant.g_2;
import app.assistant.h_2;

import com.lornerio.bridge.NotificationMapper;

import java.util.Iterator;

public final class TransformIterator implements Iterator, y0.a_2 {
    public final Iterator iterator;
    public final MappingSequence sequence;

    /**
     * The source must be an h_2 and the transform a NotificationMapper, so only kind 0 sequences
     * work here.
     */
    public TransformIterator(MappingSequence mappingSequence) {
        this.sequence = mappingSequence;
        h_2 filtered = (h_2) mappingSequence.source;
        this.iterator = new g_2(filtered);
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The mapping runs lazily, once per next().
        return ((NotificationMapper) this.sequence.transform).b(this.iterator.next());
    }

    @Override
    public final void remove() {
        // Read-only: remove always throws.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
