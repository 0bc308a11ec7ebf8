package com.zalrotra.worldclockweather.skinning.weathericons;

import java.io.Serializable;

/**
 * One row of the icon set list: display name and set number, starting at 1.
 */
public final class WeatherIconTheme implements Serializable {

    public final String name;
    public final int themeNumber;

    public WeatherIconTheme(String n, int t) {
        this.name = n;
        this.themeNumber = t;
    }
}
