/*
 * Builds a WeatherForecast for one location from a single Weather Underground JSON answer that is
 * fetched once and read three times. getWeatherData first refreshes the location's timezone.
 * getJsonData then downloads or reads the cached answer under the shared lock, getCurrentDayData
 * creates the forecast with its current CityData, getForecastData appends the days and
 * getHourlyForecastData adds today's hour periods. The steps must run in that order: the days are
 * appended to the object the current step creates, and the hours are built on the first day.
 * toCondition turns every icon name into one condition value.
 */
package com.zalrotra.weather.wunderground;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.TimeZoneUtils;
import com.zalrotra.weather.WeatherStrings;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.forecast.CityData;
import com.zalrotra.weather.forecast.DailyForecast;
import com.zalrotra.weather.forecast.ForecastDay;
import com.zalrotra.weather.forecast.PeriodForecast;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.mapping.ForecaWeatherProvider;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.CommonUtils;
import com.zalrotra.weather.util.GmtOffsetFormatter;
import com.zalrotra.weather.util.WeatherHttpClient;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills one forecast from Weather Underground: one JSON request for the conditions,
 * forecast10day, hourly and astronomy features of the location's coordinates, read in three steps
 * (current conditions, days, today's hours). Metric values are used.
 */
public final class WunWeatherProvider {

    /**
     * Only one request and parse runs at a time across threads.
     */
    protected static Object lock = new Object();

    /**
     * The hourly feature gives 36 hours; today's periods are the first 24.
     */
    private static final int MAX_PERIODS = 24;

    /**
     * Cache file paths are built as this prefix plus a file name.
     */
    private static String getCacheDir() {
        return AppHolder.getAppInterface().getAppFolder() + "/";
    }

    /**
     * Returns null when the answer cannot be fetched or parsed, or when current_observation or
     * sun_phase is missing. A failure in the daily, hourly or precipitation-chance steps is only
     * logged, and the forecast built so far is still returned.
     */
    public static WeatherForecast getWeatherData(LocationData locationData, boolean forceRetrieveFromWeb) {

        AppHolder.getAppInterface().logMessage("[wea] WUN Requesting weather for " + locationData.locationName);

        // get timezone information
        String tz = WeatherUtilities.getTimezone(AppHolder.getAppInterface().getContext(), locationData, "WunWeatherProvider.getWeatherData");
        // The stored timezone and offset change only when the lookup returns a non-empty zone.
        if (!tz.equals("")) {
            // The zone is stored on locationData, so the time shifts below read the refreshed
            // value.
            locationData.timezone = tz;
            locationData.timezoneOffset = GmtOffsetFormatter.formatOffset(locationData.timezone);
        }

        JSONObject json = getJsonData(locationData, forceRetrieveFromWeb);
        if (json == null) {
            return null;
        }

        // Current conditions come first. Without them there is no forecast to return.
        WeatherForecast weather = getCurrentDayData(json);
        if (weather == null) {
            return null;
        }

        CityData city = weather.getCurrent();
        // observationTime and lastUpdate go through TimeZoneUtils.shiftToZone with the location's
        // zone, which is why the timezone is settled before the request.
        city.observationTime = TimeZoneUtils.shiftToZone(city.observationTime, locationData.timezone);
        city.lastUpdate = TimeZoneUtils.shiftToZone(city.lastUpdate, locationData.timezone);

        // Must follow getCurrentDayData because it appends to that forecast's day list. Exceptions
        // are logged inside, so days read before a bad entry stay in the list.
        getForecastData(weather, json);

        // Runs after the day list is filled, because its DailyForecast is built from the first
        // ForecastDay.
        getHourlyForecastData(weather, json);

        // update hourly precipitation chance
        try {
            // Kept in its own try so a failure here still returns the forecast.
            WeatherUtilities.computePrecipitationChance(weather);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        return weather;
    }

    /**
     * Downloads (or reads from the ".wun" cache file) the answer for all features at once.
     * Returns null on any error.
     */
    private static JSONObject getJsonData(LocationData locationData, boolean forceRetrieveFromWeb) {
        // The lock is held through the download and the JSON parse, so a second caller waits until
        // this answer has been fully read.
        synchronized (lock) {
            JSONObject json = null;

            AppHolder.getAppInterface().logMessage("[wea] WUN getJsonData, location = " + locationData.fullLocationName);

            try {
                String url = "";
                url += "http://api.wunderground.com/api/";
                // add api key to the url
                url += "YOUR_WUN_API_KEY";
                // All four features come in one request, so the current, daily and hourly steps
                // all read the same object.
                url += "/conditions/forecast10day/hourly/astronomy/q/";
                // The coordinates go into the path as latitude,longitude, so the query is by
                // position rather than by name.
                url += locationData.latitude + "," + locationData.longitude + ".json";
                // The key is stripped before the URL is logged.
                AppHolder.getAppInterface().logMessage("[wea] Quering WUN, " + url.replace("YOUR_WUN_API_KEY/", ""));

                // WeatherHttpClient also gets the search id, the location's index in MyLocation
                // and a cache path made of the app folder, the lowercased search id and .wun, plus
                // the force flag.
                InputStream stream = WeatherHttpClient.openStream(new URL(url),
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".wun",
                        forceRetrieveFromWeb);

                // An exception from the URL, the stream or a malformed body lands in the catch and
                // leaves json null.
                json = new JSONObject(ForecaWeatherProvider.readStream(stream));
            } catch (Exception e) {
                CommonUtils.logException(e);
            }

            return json;
        }
    }

    /**
     * Creates the forecast and fills its current CityData from current_observation and sun_phase.
     * temp_c and both sun_phase entries are required: if one is missing, the whole object is
     * dropped and null is returned. Other values fall back to their opt defaults.
     */
    private static WeatherForecast getCurrentDayData(JSONObject json) {
        WeatherForecast weatherData = null;
        try {
            JSONObject obs = json.getJSONObject("current_observation");

            weatherData = new WeatherForecast();
            CityData city = weatherData.getCurrent();
            // The date is stamped from the device clock as yyMMdd, as for the other servers.
            city.date = new SimpleDateFormat("yyMMdd").format(Calendar.getInstance().getTime());

            // Rounded to a whole degree, e.g. 12.5 becomes 13.
            city.temperature = Math.round(obs.getDouble("temp_c"));
            // "67%" gives "67"
            city.humidity = obs.optString("relative_humidity", "0").replace("%", "").trim();
            city.pressure = WeatherUtilities.normalizeDecimal(obs.optString("pressure_mb", "0"));
            // Only one pressure is read, so sea-level pressure takes the same value.
            city.seaLevelPressure = city.pressure;

            DecimalFormat df = new DecimalFormat("#.#");
            // At most one decimal digit is kept and a trailing zero is dropped, so 10.0 gives 10
            // and 12.34 keeps a single decimal. A missing wind_kph gives 0.
            city.windSpeed = df.format(obs.optDouble("wind_kph", 0));
            // optInt gives 0 when wind_degrees is missing or not a number, so the compass code is
            // then that of 0 degrees.
            city.windDegree = "" + obs.optInt("wind_degrees");
            // wind_dir may be a word such as "North" or "Variable", so the code comes from the degrees
            city.windCode = WeatherUtilities.degreesToCompass(city.windDegree);
            city.windName = obs.optString("wind_dir");
            city.windText = city.windSpeed + " kmph " + city.windCode;
            // Both values come from the rounded temperature and the strings set above, so these
            // lines must stay after windSpeed and humidity.
            city.windChill = WeatherUtilities.computeWindChill(city.temperature, city.windSpeed);
            city.dewPoint = WeatherUtilities.computeDewPoint(city.temperature, city.humidity);

            city.precipitation = obs.optString("precip_today_metric", "0").trim();
            city.conditionText = obs.optString("weather");
            // The condition is taken from the icon name, not from the weather text, so night icons
            // go through the prefix rule in toCondition. The raw icon name is also kept.
            city.condition = toCondition(obs.optString("icon"));
            city.icon = obs.optString("icon");

            // Sun times are given as the location's local hour and minute.
            JSONObject sun = json.getJSONObject("sun_phase");
            city.sunrise = localTime(sun.getJSONObject("sunrise"));
            city.sunset = localTime(sun.getJSONObject("sunset"));

            weatherData.setUpdateTime(Calendar.getInstance());
        } catch (Exception e) {
            CommonUtils.logException(e);
            weatherData = null;
        }
        return weatherData;
    }

    /**
     * Appends one ForecastDay per day of simpleforecast, today first.
     */
    private static void getForecastData(WeatherForecast weatherData, JSONObject json) {
        try {
            // Every level of this path is required. If forecast or simpleforecast is missing, no
            // day is added.
            JSONArray days = json.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");

            for (int i = 0; i < days.length(); i++) {
                JSONObject item = days.getJSONObject(i);
                JSONObject date = item.getJSONObject("date");
                ForecastDay forecast = new ForecastDay();

                Calendar c = Calendar.getInstance();
                // The JSON month counts from 1 and Calendar's month from 0, so month 4 becomes 3.
                // The time of day stays at the current moment, which the yyMMdd format drops.
                c.set(date.getInt("year"), date.getInt("month") - 1, date.getInt("day"));
                forecast.date = new SimpleDateFormat("yyMMdd").format(c.getTime());
                forecast.dayOfWeek = WeatherUtilities.getDayOfWeek(c.getTime());
                // The weekday name is stored in both compass and dayLabel.
                forecast.compass = WeatherUtilities.getWeekdayName(forecast.dayOfWeek);
                forecast.dayLabel = forecast.compass;

                forecast.symbolName = item.optString("conditions");
                forecast.condition = toCondition(item.optString("icon"));

                // Rounded to whole degrees, e.g. -0.4 becomes 0.
                forecast.maxTemp = (int) Math.round(Double.parseDouble(item.getJSONObject("high").getString("celsius")));
                forecast.minTemp = (int) Math.round(Double.parseDouble(item.getJSONObject("low").getString("celsius")));

                // The string form of a double, so 3 mm gives "3.0" and a missing mm gives "0.0".
                forecast.precipitation = "" + item.getJSONObject("qpf_allday").optDouble("mm", 0);
                JSONObject wind = item.getJSONObject("avewind");
                forecast.windSpeed = "" + wind.optDouble("kph", 0);
                forecast.windDegree = "" + wind.optInt("degrees");
                forecast.windCode = WeatherUtilities.degreesToCompass(forecast.windDegree);
                forecast.windName = wind.optString("dir");
                forecast.humidity = "" + item.optInt("avehumidity");

                // Days go into the list in the order of the JSON array.
                weatherData.getHourly().add(forecast);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Adds one DailyForecast, seeded from today's ForecastDay, holding the hours of the coming
     * day.
     */
    private static void getHourlyForecastData(WeatherForecast weatherData, JSONObject json) {
        try {
            JSONArray hours = json.getJSONArray("hourly_forecast");

            DailyForecast currentDay = ForecaWeatherProvider.addCurrentDay(weatherData);

            // Both bounds apply: a shorter hourly_forecast gives fewer periods, and a longer one
            // is cut at MAX_PERIODS.
            for (int i = 0; i < hours.length() && i < MAX_PERIODS; i++) {
                JSONObject item = hours.getJSONObject(i);
                PeriodForecast period = new PeriodForecast();
                // index counts from 1.
                period.index = i + 1;

                // The hour is a string that is parsed. A non-numeric value throws and stops the
                // loop, keeping the periods added so far.
                period.startHour = Integer.parseInt(item.getJSONObject("FCTTIME").getString("hour"));
                // Each period spans one hour and wraps at midnight, so hour 23 ends at 0.
                period.endHour = (period.startHour + 1) % 24;

                period.conditionName = item.optString("condition");
                period.conditionId = toCondition(item.optString("icon"));

                JSONObject wdir = item.getJSONObject("wdir");
                period.windDirection = "" + wdir.optInt("degrees");
                period.windDirectionCode = WeatherUtilities.degreesToCompass(period.windDirection);
                // The hourly values are the metric strings, defaulting to "0". Pressure has no
                // default and is empty when mslp.metric is missing.
                period.windSpeed = item.getJSONObject("wspd").optString("metric", "0");

                period.temperature = item.getJSONObject("temp").optString("metric", "0");
                period.precipitation = item.getJSONObject("qpf").optString("metric", "0");
                period.pressure = item.getJSONObject("mslp").optString("metric");
                period.humidity = item.optString("humidity", "0");
                period.windChill = WeatherUtilities.formatWindChill(period.temperature, period.windSpeed);
                period.dewPoint = WeatherUtilities.formatDewPoint(period.temperature, period.humidity);

                currentDay.periods.add(period);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Today's date at the "hour" and "minute" of a sun_phase entry.
     */
    private static Calendar localTime(JSONObject time) throws Exception {
        // Calendar.getInstance uses the device's zone and date. Only hour and minute come from the
        // entry, and seconds and milliseconds are cleared so the current second is not carried
        // over. A non-numeric hour throws into getCurrentDayData's catch.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.getString("hour")));
        c.set(Calendar.MINUTE, Integer.parseInt(time.getString("minute")));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Maps a Weather Underground icon name to a condition. Night icons carry an "nt_" prefix.
     */
    static WeatherStrings.WeatherCondition toCondition(String icon) {
        // Lowercasing first makes the match case-insensitive, e.g. "NT_Rain" and "rain" both give
        // RAIN_RAIN. An empty or unknown name falls through to UNAVAILABLE.
        String name = icon.toLowerCase().replace("nt_", "");

        if (name.equals("clear")) {
            return WeatherStrings.WeatherCondition.CLOUDS_CLEAR;
        } else if (name.equals("sunny")) {
            return WeatherStrings.WeatherCondition.CLOUDS_SUNNY;
        } else if (name.equals("mostlysunny")) {
            return WeatherStrings.WeatherCondition.CLOUDS_MOSTLY_SUNNY;
        } else if (name.equals("partlysunny")) {
            return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_SUNNY;
        } else if (name.equals("partlycloudy")) {
            return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_CLOUDY;
        } else if (name.equals("mostlycloudy")) {
            return WeatherStrings.WeatherCondition.CLOUDS_MOSTLY_CLOUDY;
        } else if (name.equals("cloudy")) {
            return WeatherStrings.WeatherCondition.CLOUDS_CLOUDY;
        } else if (name.equals("fog")) {
            return WeatherStrings.WeatherCondition.OTHER_FOG;
        } else if (name.equals("hazy")) {
            return WeatherStrings.WeatherCondition.OTHER_HAZE;
        } else if (name.equals("chancerain")) {
            return WeatherStrings.WeatherCondition.RAIN_CHANCE_OF_RAIN;
        } else if (name.equals("rain")) {
            return WeatherStrings.WeatherCondition.RAIN_RAIN;
        } else if (name.equals("chancetstorms")) {
            return WeatherStrings.WeatherCondition.THUNDERSTORM_CHANCE_OF_THUNDERSTORM;
        } else if (name.equals("tstorms")) {
            return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;
        } else if (name.equals("chancesnow") || name.equals("chanceflurries")) {
            return WeatherStrings.WeatherCondition.SNOW_CHANCE_OF_SNOW;
        } else if (name.equals("flurries")) {
            return WeatherStrings.WeatherCondition.OTHER_FLURRIES;
        } else if (name.equals("snow")) {
            return WeatherStrings.WeatherCondition.SNOW_SNOW;
        } else if (name.equals("sleet") || name.equals("chancesleet")) {
            return WeatherStrings.WeatherCondition.ICE_SLEET;
        }
        return WeatherStrings.WeatherCondition.UNAVAILABLE;
    }
}
