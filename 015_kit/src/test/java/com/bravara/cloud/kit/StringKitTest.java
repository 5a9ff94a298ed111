/*
 * Checks StringKit's splitting, capitalising, line reading and array joining, then random base-62
 * ids and two counters that wrap around a size.
 */
package com.bravara.cloud.kit;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * String and id helpers.
 */
class StringKitTest {
    @Test
    void splitsCapitalisesAndReadsLines() {
        // Empty fields are kept, including the trailing one: "a,,b," gives four parts; null input
        // gives null.
        assertThat(StringKit.split("a,,b,")).containsExactly("a", "", "b", "");
        assertThat(StringKit.split(null)).isNull();
        // Each part between separators gets an upper-case first letter and a lower-case rest:
        // "HELLO_world" gives "Hello_World"; empty parts between doubled separators stay empty.
        assertThat(StringKit.firstUpperCase("HELLO_world", "_")).isEqualTo("Hello_World");
        assertThat(StringKit.firstUpperCase("content--type-", "-")).isEqualTo("Content--Type-");
        // Blank lines are dropped and duplicate lines collapse, so "a" appears once.
        assertThat(StringKit.readerLine("a\n\nb\na")).containsExactlyInAnyOrder("a", "b");
        // A null element becomes an empty field between commas.
        assertThat(StringKit.toString(new Object[]{"a", null, 1})).isEqualTo("a,,1");
    }

    @Test
    void randomIdsAndRoundRobin() {
        assertThat(Identities.randomBase62(10)).matches("[0-9A-Za-z]{10}");

        AtomicIntegerRoundRobin roundRobin = new AtomicIntegerRoundRobin().totalIndex(3);
        // With size 3 the indexes wrap 0, 1, 2, 0; after four calls the count is 4, and
        // incrementAndGet makes it 5, giving 5 mod 3 = 2.
        assertThat(new int[]{roundRobin.getAndIncrement(), roundRobin.getAndIncrement(), roundRobin.getAndIncrement(),
                roundRobin.getAndIncrement(), roundRobin.incrementAndGet()}).containsExactly(0, 1, 2, 0, 2);
        // A smaller size folds the count left by the larger one.
        assertThat(roundRobin.totalIndex(2).getAndIncrement()).isZero();
        // The next call moves on to 1, so indexes then alternate within size 2.
        assertThat(roundRobin.getAndIncrement()).isEqualTo(1);
    }

    @Test
    void sharedCounterStaysInsideEachCallersRange() {
        for (int i = 0; i < 4; i++) {
            // The counter in AtomicIntegerKit is static and shared by every caller, so these calls
            // advance it for the check below.
            AtomicIntegerKit.getAndIncrement(5);
        }
        // Even after callers with a bound of 5 have moved it, a caller with bound 2 still gets an
        // index below 2.
        assertThat(AtomicIntegerKit.getAndIncrement(2)).isLessThan(2);
    }
}
