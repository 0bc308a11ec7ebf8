/*
 * Abstract callback handed a forecast, or null, for one location index.
 */
package com.zalrotra.weather;

import android.content.Context;

import com.zalrotra.weather.forecast.WeatherForecast;

public abstract class WeatherDataCallback {
    public abstract void onWeatherData(Context context, WeatherForecast forecast, int locationIndex);
}
