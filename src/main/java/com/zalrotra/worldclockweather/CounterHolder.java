/*
 * Keeps one static int counter, starting at zero, shared process-wide.
 */
package com.zalrotra.worldclockweather;

public final class CounterHolder {
    
    public static int counter = 0;

    public CounterHolder() {
    }
}
