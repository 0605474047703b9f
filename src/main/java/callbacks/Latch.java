package callbacks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Receives the result a WebSiteBridge call hands back and releases the thread waiting for it. */
public final class Latch implements Function1 {
    public final CountDownLatch done = new CountDownLatch(1);
    public volatile Object value;

    @Override
    public final Object invoke(Object result) {
        this.value = result;
        this.done.countDown();
        return Unit.INSTANCE;
    }

    /** The result, or null when none came within millis. */
    public final Object await(long millis) {
        try {
            this.done.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        return this.value;
    }
}
