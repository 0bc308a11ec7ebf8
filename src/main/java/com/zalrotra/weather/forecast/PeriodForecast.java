/*
 * Holds one time slice of a day, with every measurement kept as text exactly as the provider
 * formats it.
 */
package com.zalrotra.weather.forecast;

import com.zalrotra.weather.WeatherStrings.WeatherCondition;

import java.io.Serializable;

/**
 * One period of a day's forecast. Temperatures are in Celsius, wind speeds in km/h.
 */
public class PeriodForecast implements Serializable {
    private static final long serialVersionUID = 1L;

    // the period's number in its day, from 1
    public int index;
    /**
     * Hours are 0 to 23. The Foreca provider sets endHour to (startHour + 3) % 24, so 22 gives 1,
     * which makes the end smaller than the start.
     */
    public int startHour;
    public int endHour;
    public String conditionName = "";
    public WeatherCondition conditionId;
    public String windDirection = "";
    public String windDirectionCode = "";
    public String windSpeed = "";
    public String temperature = "";
    public String windChill = "";
    public String dewPoint = "";
    public String precipitation = "";
    public String pressure = "";
    public String humidity = "";
}
