/*
 * Holds one location's current conditions as public fields that the weather providers fill. Most
 * values are text, and empty text is the default, so unset fields can still be displayed.
 */
package com.zalrotra.weather.forecast;

import com.zalrotra.weather.WeatherStrings.WeatherCondition;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The current conditions of a location. Temperatures are in Celsius, wind speeds in km/h.
 */
public class CityData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * compatible; changing it makes older data fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String date = "";
    /**
     * Defaults to the device time at construction until a provider replaces it, so a failed fetch
     * leaves a time rather than null.
     */
    public Calendar sunrise = Calendar.getInstance();
    public Calendar sunset = Calendar.getInstance();
    /**
     * Never initialized, so it is null until set.
     */
    public Calendar moonrise;
    public Calendar moonset;
    public Calendar observationTime = Calendar.getInstance();
    public Calendar lastUpdate = Calendar.getInstance();
    /**
     * Kept as a float, though the Foreca provider stores whole degrees only.
     */
    public float temperature;
    public String temperatureText = "";
    public String humidity = "";
    public String pressure = "";
    public String seaLevelPressure = "";
    public String windChill = "";
    public String dewPoint = "";
    public String windSpeed = "";
    // "<km/h> kmph <compass code>"
    public String windText = "";
    public String windDegree = "";
    public String windCode = "";
    public String windName = "";
    public String clouds = "";
    public String precipitation = "";
    public String precipitationChance = "";
    public String conditionText = "";
    public WeatherCondition condition;
    public String icon = "";
}
