package app.assistant;

import kotlin.Pair;
import kotlin.collections.AbstractIterator;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Walks a kind 1 MappingSequence: the ranges of its CharSequence between the matches that the
 * Function2 (input, start index) -> Pair(match index, match length), or null when none is left,
 * finds. Text without a match gives one range over the whole input.
 */
public final class DelimitedRangesIterator extends AbstractIterator<IntRange> {
    public final MappingSequence sequence;
    public int currentStartIndex;
    /** Where the next search starts; -1 once the last range is given. */
    public int nextSearchIndex;

    public DelimitedRangesIterator(MappingSequence sequence) {
        this.sequence = sequence;
        this.currentStartIndex = 0;
        this.nextSearchIndex = 0;
    }

    @Override
    protected void computeNext() {
        CharSequence input = (CharSequence) this.sequence.source;
        if (this.nextSearchIndex < 0) {
            done();
            return;
        }
        Pair match = this.nextSearchIndex > input.length() ? null
                : (Pair) ((Function2) this.sequence.transform).invoke(input, this.nextSearchIndex);
        if (match == null) {
            // The rest of the input is the last range.
            setNext(new IntRange(this.currentStartIndex, input.length() - 1));
            this.nextSearchIndex = -1;
        } else {
            int index = ((Number) match.getFirst()).intValue();
            int length = ((Number) match.getSecond()).intValue();
            setNext(RangesKt.until(this.currentStartIndex, index));
            this.currentStartIndex = index + length;
            // An empty match moves the search on by one, so it cannot match at the same place again.
            this.nextSearchIndex = this.currentStartIndex + (length == 0 ? 1 : 0);
        }
    }
}
