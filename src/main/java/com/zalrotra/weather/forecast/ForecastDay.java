/*
 * Holds one day of the forecast as public fields filled by a provider; wind, pressure and humidity
 * are kept as text.
 */
package com.zalrotra.weather.forecast;

import com.zalrotra.weather.WeatherStrings.WeatherCondition;

import java.io.Serializable;

/**
 * One day of the forecast. Temperatures are in Celsius, wind speeds in km/h.
 */
public class ForecastDay implements Serializable {
    private static final long serialVersionUID = 1L;

    // yyMMdd
    public String date = "";
    // Calendar.SUNDAY..SATURDAY
    public int dayOfWeek;
    /**
     * The Foreca provider stores the weekday name here, the same value it puts in dayLabel.
     */
    public String compass = "";
    // the day's name as shown, e.g. "MON"
    public String dayLabel = "";
    public String symbolName = "";
    public WeatherCondition condition;
    public String iconName = "";
    /**
     * The Foreca provider rounds both temperatures to whole degrees before storing them.
     */
    public float maxTemp;
    public float minTemp;
    public float temperature;
    public String precipitation = "";
    public String windSpeed = "";
    public String windDegree = "";
    public String windCode = "";
    public String windName = "";
    public String pressure = "";
    public String humidity = "";
}
