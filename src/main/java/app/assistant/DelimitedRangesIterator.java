package app.assistant;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Walks a kind 1 MappingSequence: the ranges of its CharSequence between the matches that the
 * Function2 (input, start index) -> Pair(match index, match length), or null when none is left,
 * finds. Text without a match gives one range over the whole input.
 */
public final class DelimitedRangesIterator implements Iterator, KMappedMarker {
    public final MappingSequence sequence;
    /** -1 not yet computed, 0 done, 1 nextItem holds the next range. */
    public int nextState = -1;
    public int currentStartIndex;
    public int nextSearchIndex;
    public IntRange nextItem;

    public DelimitedRangesIterator(MappingSequence sequence) {
        this.sequence = sequence;
        this.currentStartIndex = 0;
        this.nextSearchIndex = 0;
    }

    private void calcNext() {
        CharSequence input = (CharSequence) this.sequence.source;
        if (this.nextSearchIndex < 0) {
            this.nextState = 0;
            this.nextItem = null;
            return;
        }
        Pair match = this.nextSearchIndex > input.length() ? null
                : (Pair) ((Function2) this.sequence.transform).invoke(input, this.nextSearchIndex);
        if (match == null) {
            // The rest of the input is the last range.
            this.nextItem = new IntRange(this.currentStartIndex, input.length() - 1);
            this.nextSearchIndex = -1;
        } else {
            int index = ((Number) match.getFirst()).intValue();
            int length = ((Number) match.getSecond()).intValue();
            this.nextItem = RangesKt.until(this.currentStartIndex, index);
            this.currentStartIndex = index + length;
            // An empty match moves the search on by one, so it cannot match at the same place again.
            this.nextSearchIndex = this.currentStartIndex + (length == 0 ? 1 : 0);
        }
        this.nextState = 1;
    }

    @Override
    public final boolean hasNext() {
        if (this.nextState == -1) {
            calcNext();
        }
        return this.nextState == 1;
    }

    @Override
    public final Object next() {
        if (this.nextState == -1) {
            calcNext();
        }
        if (this.nextState == 0) {
            throw new NoSuchElementException();
        }
        IntRange result = this.nextItem;
        this.nextItem = null;
        this.nextState = -1;
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
