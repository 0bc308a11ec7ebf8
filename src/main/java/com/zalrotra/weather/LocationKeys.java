/*
 * Holds the string key "location_index" in a public, non-final static field.
 */
package com.zalrotra.weather;

public final class LocationKeys {

    public static String locationIndex = "location_index";
}
