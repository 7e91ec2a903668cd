package com.dranelix.LaguRhomaIramaOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are distinct for the life of the process, so PendingIntents built
 * with them never match an earlier one.
 */
final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
