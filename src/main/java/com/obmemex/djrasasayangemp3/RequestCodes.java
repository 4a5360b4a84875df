package com.obmemex.djrasasayangemp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
