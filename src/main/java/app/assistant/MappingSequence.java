package app.assistant;

import com.lornerio.bridge.NotificationMapper;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

/**
 * Kind 0 maps filtered notifications through a NotificationMapper. Kind 1 walks a CharSequence
 * with a Function2 match finder.
 */
public final class MappingSequence implements Sequence {
    public final int kind;
    public final Object source;
    public final Object transform;

    public MappingSequence(FilteringSequence filteredSequence, NotificationMapper notificationMapper) {
        this.kind = 0;
        this.source = filteredSequence;
        this.transform = notificationMapper;
    }

    public MappingSequence(CharSequence input, Function2 transform) {
        this.kind = 1;
        // A null input throws here rather than during iteration.
        Intrinsics.checkNotNullParameter(input, "input");
        this.source = input;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        // Each call returns a new iterator, so the sequence can be walked more than once.
        switch (this.kind) {
            case 0:
                return new TransformIterator(this);
            default:
                return new DelimitedRangesIterator(this);
        }
    }
}
