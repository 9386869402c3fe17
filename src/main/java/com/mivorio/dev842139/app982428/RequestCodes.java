/*
 * Counts up from one shared atomic counter, so every call from any thread gets a distinct code:
 * the first call returns 1001, the next returns 1002.
 */
package com.mivorio.dev842139.app982428;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each PendingIntent gets its own code, so one
 * does not replace another that differs only in its extras.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
