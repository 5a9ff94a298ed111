package com.bravara.cloud.kit;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-instance form of {@link AtomicIntegerKit}: a lock-free counter that wraps around totalIndex,
 * so the values it gives can index an array of that size.
 */
public class AtomicIntegerRoundRobin {
    private final AtomicInteger latch = new AtomicInteger(0);
    private volatile int totalIndex = 1;

    /**
     * Sets the size to wrap around, e.g. 3 gives 0, 1, 2, 0, ...; must be at least 1.
     */
    public AtomicIntegerRoundRobin totalIndex(int totalIndex) {
        this.totalIndex = totalIndex;
        return this;
    }

    private int increment(boolean isNext) {
        int current;
        int next;
        do {
            // A value left over from a larger size is folded into the current one.
            current = latch.get();
            next = (current + 1) % totalIndex;
        } while (!latch.compareAndSet(current, next));
        return isNext ? next : current % totalIndex;
    }

    public int getAndIncrement() {
        return increment(false);
    }

    public int incrementAndGet() {
        return increment(true);
    }
}
