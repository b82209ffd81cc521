/*
 * Hands out ids counting up from 1; the atomic counter gives concurrent callers different ids.
 */
package com.evririx.surahalwaqia;

import java.util.concurrent.atomic.AtomicInteger;

public final class UniqueIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
