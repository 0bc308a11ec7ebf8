/*
 * Groups one day's period forecasts with the day's temperature range, date and condition. The
 * periods list is live: providers append to it directly.
 */
package com.zalrotra.weather.forecast;

import com.zalrotra.weather.WeatherStrings.WeatherCondition;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The periods (3-hourly forecasts) of one day.
 */
public class DailyForecast implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Live list; getPeriods returns this same object, so a caller's changes show up here.
     */
    public ArrayList<PeriodForecast> periods = new ArrayList<PeriodForecast>();
    public float minTemp;
    public float maxTemp;
    public String date = "";
    public WeatherCondition summary;
    public WeatherCondition icon;

    public ArrayList<PeriodForecast> getPeriods() {
        return periods;
    }

    public PeriodForecast getPeriod(int i) {
        // Unlike WeatherForecast.getHour, this has no bounds check: an index past the end throws
        // IndexOutOfBoundsException.
        return periods.get(i);
    }
}
