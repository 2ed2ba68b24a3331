/*
 * Supplies distinct PendingIntent request codes within a single process run.
 */
package com.ValraDex.SurahAlKahf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The counter starts at 1000, so the first call returns 1001. It is atomic, so concurrent
        // callers never get the same code.
        return lastCode.incrementAndGet();
    }
}
