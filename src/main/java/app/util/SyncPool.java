package app.util;

import pools.PollTask;

/**
 * Every acquire and release holds the same lock, so the pool can be shared between threads.
 */
public final class SyncPool<T> extends PollTask {
    public final Object lock = new Object();

    public SyncPool(final int maxSize) {
        super(maxSize, 1);
    }

    @Override
    public final T acquire() {
        synchronized (lock) {
            return (T) super.acquire();
        }
    }

    @Override
    public final boolean release(final T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }
}
