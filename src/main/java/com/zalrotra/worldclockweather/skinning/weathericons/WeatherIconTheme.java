/*
 * Holds a weather icon set's display name and its number, which offsets drawable ids and is saved
 * when chosen.
 */
package com.zalrotra.worldclockweather.skinning.weathericons;

import java.io.Serializable;

public final class WeatherIconTheme implements Serializable {

    public final String name;
    public final int themeNumber;

    public WeatherIconTheme(String name, int themeNumber) {
        this.name = name;
        this.themeNumber = themeNumber;
    }
}
