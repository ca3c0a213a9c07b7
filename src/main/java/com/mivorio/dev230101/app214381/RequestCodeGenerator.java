package com.mivorio.dev230101.app214381;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents: a new, larger number on every call in this process.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
