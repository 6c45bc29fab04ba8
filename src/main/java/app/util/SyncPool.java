/*
 * Makes the androidx SimplePool usable across threads by running acquire and release under one
 * shared lock. The pool still keeps at most maxSize idle instances, and acquire returns null when
 * it is empty.
 */
package app.util;

import androidx.core.util.Pools;

public final class SyncPool<T> extends Pools.SimplePool<T> {
    /**
     * Public, so callers can also synchronize on it to keep several pool calls together.
     */
    public final Object lock = new Object();

    public SyncPool(final int maxSize) {
        super(maxSize);
    }

    @Override
    public final T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

    @Override
    public final boolean release(final T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }
}
