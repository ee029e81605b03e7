package com.talbero.argo.testharness;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's source of unique primary keys for test data: only what this module calls. */
public final class UniquePkeys {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis());

    private UniquePkeys() {
    }

    /**
     * @return a key not handed out before in this JVM
     */
    public static Long next() {
        return LAST.incrementAndGet();
    }
}
