/*
 * Declares an empty final class with only a public no-argument constructor.
 */
package com.zalrotra.worldclockweather;

public final class SpareHolder {

    public SpareHolder() {
    }
}
