package com.selriro.util;

import java.util.concurrent.TimeUnit;

public class SleepUtil {
    public static void sleep(long sleep){
        try {
            TimeUnit.MILLISECONDS.sleep(sleep);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption and stop.
            Thread.currentThread().interrupt();
        }
    }
}
