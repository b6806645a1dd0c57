/*
 * Sleeps for the given milliseconds. If interrupted, it returns early and restores the interrupt
 * flag so callers can still detect it.
 */
package com.selriro.util;

import java.util.concurrent.TimeUnit;

public class SleepUtil {
    public static void sleep(long millis){
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
