package com.bravara.cloud.config.idworker;

import com.bravara.cloud.kit.IdGenerator;

/**
 * Snowflake-style id worker: 41 bits of milliseconds since {@link #EPOCH}, 10 bits of worker id and a 12-bit
 * sequence within the millisecond. Ids grow with time, so their decimal strings (19 digits) sort in order.
 */
public class IdWorker implements IdGenerator {
    private static final long EPOCH = 1288834974657L;
    private static final long WORKER_BITS = 10L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long workerId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public IdWorker(long workerId) {
        this.workerId = workerId & ~(-1L << WORKER_BITS);
    }

    @Override
    public synchronized String nextId() {
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // 当前毫秒的序号用完, 等到下一毫秒
                while ((timestamp = System.currentTimeMillis()) <= lastTimestamp) {
                    Thread.yield();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return String.valueOf(((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence);
    }
}
