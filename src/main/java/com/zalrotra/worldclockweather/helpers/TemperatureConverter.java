/*
 * Prepares a Celsius temperature for display, converting it to Fahrenheit unless the useCelsius
 * preference is true.
 */
package com.zalrotra.worldclockweather.helpers;

import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.worldclockweather.AppGlobals;

public final class TemperatureConverter {

    public static int convertTemperature(int temperature) {
        int t = temperature;

        // do not convert if using Celsius
        boolean useFahrenheit = !AppGlobals.preferences.getBoolean("useCelsius", false);
        // The int cast drops any fractional part, truncating toward zero.
        if (useFahrenheit)
            t = (int) WeatherUtilities.celsiusToFahrenheit(temperature);

        return t;

    }
}
