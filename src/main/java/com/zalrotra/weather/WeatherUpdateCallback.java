package com.zalrotra.weather;

import android.content.Context;

public abstract class WeatherUpdateCallback {
    /**
     * forecastMode arrives as a raw int code, not an enum.
     */
    public abstract void onWeatherUpdate(Context context, boolean refreshWidgets, int forecastMode);
}
