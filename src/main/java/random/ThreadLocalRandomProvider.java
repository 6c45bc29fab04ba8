package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import base.RandomSource;
import checks.Preconditions2;

/**
 * Returns the calling thread's ThreadLocalRandom, so each thread gets its own generator. The
 * returned instance should stay on the thread that asked for it.
 */
public final class ThreadLocalRandomProvider extends RandomSource {
    @Override
    public final Random createRandom() {
        ThreadLocalRandom threadLocalRandomCurrent = ThreadLocalRandom.current();
        Preconditions2.checkNotNullExpressionValue("current()", threadLocalRandomCurrent);
        return threadLocalRandomCurrent;
    }
}
