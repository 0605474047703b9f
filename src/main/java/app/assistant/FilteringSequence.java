package app.assistant;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * The items of source for which predicate answers keep (true keeps the matches, false drops
 * them). Lazy: nothing is tested until the sequence is walked.
 */
public final class FilteringSequence implements Sequence {
    public final Sequence source;
    public final boolean keep;
    public final Function1 predicate;

    public FilteringSequence(Sequence source, boolean keep, Function1 predicate) {
        this.source = source;
        this.keep = keep;
        this.predicate = predicate;
    }

    @Override
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
