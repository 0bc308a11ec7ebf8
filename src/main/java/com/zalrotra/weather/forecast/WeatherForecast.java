/*
 * Bundles the current conditions, a list of ForecastDays and a list of DailyForecasts for one
 * location. Providers fill it by appending to the live lists returned by the getters. The index
 * accessors return null instead of throwing when the list is empty.
 */
package com.zalrotra.weather.forecast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The weather of one location: the current conditions, the coming days (getHourly, one ForecastDay a
 * day) and the periods of the days (getDaily, one DailyForecast holding its PeriodForecasts).
 */
public class WeatherForecast implements Serializable {
    private static final long serialVersionUID = 1L;

    private CityData current = new CityData();
    private Calendar updateTime = Calendar.getInstance();
    /**
     * Despite the name, it holds one ForecastDay per day; the Foreca provider appends them in
     * response order, so index 0 is today.
     */
    private ArrayList<ForecastDay> hourly = new ArrayList<ForecastDay>();
    private ArrayList<DailyForecast> daily = new ArrayList<DailyForecast>();

    public CityData getCurrent() {
        return current;
    }

    public void setCurrent(CityData current) {
        this.current = current;
    }

    public Calendar getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Calendar updateTime) {
        this.updateTime = updateTime;
    }

    // replaces all that this object holds with what data holds
    public void copyFrom(WeatherForecast data) {
        current = data.current;
        updateTime = data.updateTime;
        // The lists are new, but their elements are shared, as are current and updateTime. Editing
        // a CityData or a day through either object shows in both.
        hourly = new ArrayList<ForecastDay>(data.hourly);
        daily = new ArrayList<DailyForecast>(data.daily);
    }

    public ArrayList<ForecastDay> getHourly() {
        return hourly;
    }

    public ForecastDay getFirstHour() {
        return getHour(0);
    }

    public ForecastDay getLastHour() {
        // With an empty list this is getHour(-1), which returns null instead of throwing.
        return getHour(hourly.size() - 1);
    }

    // the day at index i, null past the end
    public ForecastDay getHour(int i) {
        // Checks both bounds, so negative indices also give null.
        return i >= 0 && i < hourly.size() ? hourly.get(i) : null;
    }

    public ArrayList<DailyForecast> getDaily() {
        return daily;
    }

    public DailyForecast getFirstDay() {
        return daily.isEmpty() ? null : daily.get(0);
    }

    // null while there is no day
    public DailyForecast getLastDay() {
        return daily.isEmpty() ? null : daily.get(daily.size() - 1);
    }
}
