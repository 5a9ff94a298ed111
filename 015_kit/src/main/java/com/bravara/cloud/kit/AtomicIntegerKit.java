/*
 * A counter shared by all callers that wraps at a caller-given bound; a compare-and-set retry loop
 * advances it so each concurrent call steps it exactly once.
 */
package com.bravara.cloud.kit;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicIntegerKit {
    private static final AtomicInteger LATCH = new AtomicInteger(0);

    private static int increment(int index, boolean isNext) {
        int current;
        int next;
        do {
            current = LATCH.get();
            next = (current + 1) % index;
        } while (!LATCH.compareAndSet(current, next));
        // current is reduced as well, because calls with a different bound can leave it larger: at
        // 5 with bound 3, 0 is stored and getAndIncrement returns 2.
        return isNext ? next : current % index;
    }

    public static int getAndIncrement(int index) {
        return increment(index, false);
    }

    public static int incrementAndGet(int index) {
        return increment(index, true);
    }
}
