package com.garlevex.fulltudj.viralmo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so a new process does not reuse the
 * codes of an earlier one.
 */
public class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    public static int nextId() {
        return next.getAndIncrement();
    }
}
