/*
 * Yields the items of a FilteringSequence's source whose predicate answer equals its keep flag,
 * pulling source items only when the next one is asked for.
 */
package app.assistant;

import java.util.Iterator;

import kotlin.collections.AbstractIterator;

/** Walks a FilteringSequence, looking one item ahead (AbstractIterator keeps the look-ahead). */
public final class FilteringIterator extends AbstractIterator<Object> {
    public final Iterator iterator;
    public final FilteringSequence sequence;

    public FilteringIterator(FilteringSequence sequence) {
        this.sequence = sequence;
        this.iterator = sequence.source.iterator();
    }

    @Override
    protected void computeNext() {
        while (this.iterator.hasNext()) {
            Object item = this.iterator.next();
            // With keep false this passes the items the predicate rejects; the predicate must
            // return a Boolean or the cast fails.
            if (((Boolean) this.sequence.predicate.invoke(item)).booleanValue() == this.sequence.keep) {
                setNext(item);
                return;
            }
        }
        done();
    }
}
