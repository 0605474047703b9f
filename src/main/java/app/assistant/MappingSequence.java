package app.assistant;

import app.assistant.h_2;
import app.assistant.k_2;

import com.lornerio.bridge.NotificationMapper;

import java.util.Iterator;

/**
 * Kind 0 maps filtered notifications through a NotificationMapper. Kind 1 walks a CharSequence
 * with a w0.p_2 transform.
 */
public final class MappingSequence implements k_2 {
    public final int kind;
    public final Object source;
    public final Object transform;

    public MappingSequence(h_2 filteredSequence, NotificationMapper notificationMapper) {
        this.kind = 0;
        this.source = filteredSequence;
        this.transform = notificationMapper;
    }

    public MappingSequence(CharSequence charSequence, w0.p_2 transform) {
        this.kind = 1;
        // A null input throws here rather than during iteration.
        x0.Intrinsics.checkNotNullParameter(charSequence, "input");
        this.source = charSequence;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        // Each call returns a new iterator, so the sequence can be walked more than once.
        switch (this.kind) {
            case 0:
                return new TransformIterator(this);
            default:
                return new c1.b(this);
        }
    }
}
