package com.zalrotra.weather;

import android.content.Context;

public abstract class WeatherUpdateCallback {
    /**
     * locationIndex arrives as a plain int index into MyLocation.locations, not an enum.
     */
    public abstract void onWeatherUpdate(Context context, boolean dataStored, int locationIndex);
}
