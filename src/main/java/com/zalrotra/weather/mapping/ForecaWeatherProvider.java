/*
 * Builds one WeatherForecast per call by chaining three reads of the service. Current conditions
 * create the object; the daily step appends ForecastDays and sets today's sun times; the 3-hourly
 * step reads the first of those days to add one DailyForecast with its periods. That order is
 * required, because the last step needs the day the daily step appended. Only a failed
 * current-conditions step makes the whole result null. Later failures are logged and keep whatever
 * was filled before them.
 */
package com.zalrotra.weather.mapping;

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
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.CommonUtils;
import com.zalrotra.weather.util.GmtOffsetFormatter;
import com.zalrotra.weather.util.NumberParser;
import com.zalrotra.weather.util.WeatherHttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills one forecast from the Foreca Weather API (JSON) in three steps: current conditions, then
 * the daily forecast, then the 3-hourly forecast of the coming day. Locations are given as
 * "lon,lat"; temperatures are requested in Celsius and wind speeds in m/s.
 */
public final class ForecaWeatherProvider {

    /**
     * Shared by all fetch steps, so only one request and parse runs at a time across threads.
     */
    protected static Object lock = new Object();

    /**
     * Each step appends its own path ("current/", "forecast/daily/" or "forecast/3hourly/"), then
     * the location path and the query.
     */
    private static final String API_URL = "https://pfa.foreca.com/api/v1/";

    /**
     * Cache file paths are built as this prefix plus a file name.
     */
    private static String getCacheDir() {
        // For an app folder F, this gives "F/".
        return AppHolder.getAppInterface().getAppFolder() + "/";
    }

    /**
     * forceRetrieveFromWeb is passed unchanged to all three stream opens.
     */
    public static WeatherForecast getWeatherData(LocationData locationData, boolean forceRetrieveFromWeb) {

        AppHolder.getAppInterface().logMessage("[wea] Foreca Requesting weather for " + locationData.locationName);

        // get timezone information
        String tz = WeatherUtilities.getTimezone(AppHolder.getAppInterface().getContext(), locationData, "ForecaWeatherProvider.getWeatherData");
        // The stored timezone and offset change only when the lookup returns a non-empty zone.
        if (!tz.equals("")) {
            locationData.timezone = tz;
            locationData.timezoneOffset = GmtOffsetFormatter.formatOffset(locationData.timezone);
        }

        // Current conditions come first. Without them there is no forecast to return.
        WeatherForecast weather = getCurrentDayData(locationData, forceRetrieveFromWeb);
        if (weather == null) {
            return null;
        }

        CityData city = weather.getCurrent();
        // Neither time is set from the response, so both still hold the device time from when the
        // CityData was created; here they are moved into the location's zone.
        city.observationTime = TimeZoneUtils.shiftToZone(city.observationTime, locationData.timezone);
        city.lastUpdate = TimeZoneUtils.shiftToZone(city.lastUpdate, locationData.timezone);

        // The daily step also sets today's sunrise and sunset, given in the location's local time.
        getForecastData(weather, locationData, forceRetrieveFromWeb);

        // Must run after getForecastData, because addCurrentDay takes its min, max, date and
        // condition from the first ForecastDay.
        getHourlyForecastData(weather, locationData, forceRetrieveFromWeb);

        // update hourly precipitation chance
        try {
            // Runs on the finished forecast. An exception is only logged, so the forecast is still
            // returned.
            WeatherUtilities.computePrecipitationChance(weather);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        return weather;
    }

    private static String getLocationPath(LocationData locationData) {
        // Longitude comes first. Example: latitude 60.17, longitude 24.94 gives "24.94,60.17".
        return locationData.longitude + "," + locationData.latitude;
    }

    /**
     * The token text here must stay identical to the literal removed before logging in
     * getCurrentDayData; otherwise the token appears in the log.
     */
    private static String getUnitParams() {
        // add api key to the url
        return "tempunit=C&windunit=MS&lang=en&token=YOUR_FORECA_TOKEN";
    }

    private static WeatherForecast getCurrentDayData(LocationData locationData, boolean forceRetrieveFromWeb) {
        // The lock is held for this step only, so another thread's steps can run between this one
        // and the next.
        synchronized (lock) {
            WeatherForecast weatherData = null;

            AppHolder.getAppInterface().logMessage("[wea] Foreca getCurrentDayData, location = " + locationData.fullLocationName);

            try {
                String url = API_URL + "current/" + getLocationPath(locationData) + "?" + getUnitParams();
                // The token is stripped before the URL is logged.
                AppHolder.getAppInterface().logMessage("[wea] Quering Foreca, " + url.replace("&token=YOUR_FORECA_TOKEN", ""));

                // The path passed for this response is the lowercased search id plus ".fcc"; the
                // daily and 3-hourly steps use ".fcd" and ".fch", so the three responses for one
                // location stay apart.
                InputStream stream = WeatherHttpClient.openStream(new URL(url),
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".fcc",
                        forceRetrieveFromWeb);

                // A reply without a "current" object throws here, which ends the step with a null
                // result.
                JSONObject current = new JSONObject(readStream(stream)).getJSONObject("current");

                weatherData = new WeatherForecast();
                CityData city = weatherData.getCurrent();
                // The date is stamped from the device clock as yyMMdd, as for the other servers.
                city.date = new SimpleDateFormat("yyMMdd").format(Calendar.getInstance().getTime());

                // Rounded to a whole degree, e.g. 12.5 becomes 13.
                city.temperature = Math.round(current.getDouble("temperature"));
                // optInt gives 0 when the field is missing, so the humidity reads "0".
                city.humidity = "" + current.optInt("relHumidity");
                // A missing pressure defaults to "0" before it is normalized.
                city.pressure = WeatherUtilities.normalizeDecimal(current.optString("pressure", "0"));
                // No separate sea-level value is read, so the station pressure is copied.
                city.seaLevelPressure = city.pressure;

                // m/s to km/h
                DecimalFormat df = new DecimalFormat("#.#");
                // Example: 4.2 m/s × 3.6 = 15.12, which formats as "15.1". The pattern "#.#" drops
                // a zero decimal, so 5 m/s gives "18".
                city.windSpeed = df.format(current.optDouble("windSpeed", 0) * 3.6);
                city.windDegree = "" + current.optInt("windDir");
                city.windCode = current.optString("windDirString");
                // Example result: "15.1 kmph NE". It must come after windSpeed and windCode are
                // set.
                city.windText = city.windSpeed + " kmph " + city.windCode;
                // Both derived values use the rounded temperature and the km/h text.
                city.windChill = WeatherUtilities.computeWindChill(city.temperature, city.windSpeed);
                city.dewPoint = WeatherUtilities.computeDewPoint(city.temperature, city.humidity);

                city.clouds = "" + current.optInt("cloudiness");
                // This rate is replaced by the first day's accumulated precipitation when
                // getForecastData reaches that day.
                city.precipitation = "" + current.optDouble("precipRate", 0);
                city.conditionText = current.optString("symbolPhrase");
                // The raw symbol is mapped to a condition and is also kept unchanged as the icon
                // name.
                city.condition = toCondition(current.optString("symbol"));
                city.icon = current.optString("symbol");

                weatherData.setUpdateTime(Calendar.getInstance());
            } catch (Exception e) {
                CommonUtils.logException(e);
                // Any failure, including a missing temperature, drops the partly filled object, so
                // getWeatherData returns null.
                weatherData = null;
            }

            return weatherData;
        }
    }

    /**
     * Appends one ForecastDay per day, today first.
     */
    private static void getForecastData(WeatherForecast weatherData, LocationData locationData, boolean forceRetrieveFromWeb) {
        synchronized (lock) {

            AppHolder.getAppInterface().logMessage("[wea] Foreca getForecastData, location = " + locationData.fullLocationName);

            try {
                // Asks for seven days.
                String url = API_URL + "forecast/daily/" + getLocationPath(locationData) + "?periods=7&dataset=full&" + getUnitParams();

                InputStream stream = WeatherHttpClient.openStreamWithDefaults(new URL(url),
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".fcd",
                        forceRetrieveFromWeb);

                JSONArray days = new JSONObject(readStream(stream)).getJSONArray("forecast");

                for (int i = 0; i < days.length(); i++) {
                    JSONObject item = days.getJSONObject(i);
                    ForecastDay forecast = new ForecastDay();

                    // Example: "2014-04-22" becomes the date "140422" and the weekday of that
                    // date, using the device's default time zone.
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(item.getString("date"));
                    forecast.date = new SimpleDateFormat("yyMMdd").format(date);
                    forecast.dayOfWeek = WeatherUtilities.getDayOfWeek(date);
                    // compass and dayLabel both receive the weekday name.
                    forecast.compass = WeatherUtilities.getWeekdayName(forecast.dayOfWeek);
                    forecast.dayLabel = forecast.compass;

                    forecast.symbolName = item.optString("symbolPhrase");
                    forecast.condition = toCondition(item.optString("symbol"));

                    // Rounded to whole degrees, e.g. -0.4 becomes 0.
                    forecast.maxTemp = (int) Math.round(item.getDouble("maxTemp"));
                    forecast.minTemp = (int) Math.round(item.getDouble("minTemp"));

                    forecast.precipitation = "" + item.optDouble("precipAccum", 0);
                    // No formatting is applied, so the text is the full double. Example: 5 m/s
                    // gives "18.0".
                    forecast.windSpeed = "" + item.optDouble("maxWindSpeed", 0) * 3.6;
                    forecast.windDegree = "" + item.optInt("windDir");
                    // Derived from the degrees here, whereas the current step reads the service's
                    // direction string.
                    forecast.windCode = WeatherUtilities.degreesToCompass(forecast.windDegree);
                    forecast.pressure = item.optString("pressure");
                    forecast.humidity = "" + item.optInt("maxRelHumidity");

                    // Appended in response order, so getFirstHour returns the first day listed.
                    weatherData.getHourly().add(forecast);

                    if (i == 0) {
                        // Today's sun times come as local "HH:mm:ss", so they are set on today's
                        // date without a zone shift.
                        CityData city = weatherData.getCurrent();
                        city.sunrise = parseLocalTime(item.optString("sunrise"));
                        city.sunset = parseLocalTime(item.optString("sunset"));
                        // Replaces the current precipitation rate with today's accumulated amount.
                        city.precipitation = forecast.precipitation;
                    }
                }
            } catch (Exception e) {
                // An exception stops the loop. Days appended before it stay in the list, and if it
                // comes before the first day is finished, the sun times keep their creation-time
                // values.
                CommonUtils.logException(e);
            }
        }
    }

    /**
     * Adds one DailyForecast, seeded from today's ForecastDay, holding the 3-hour periods of the
     * coming 24 hours.
     */
    private static void getHourlyForecastData(WeatherForecast weatherData, LocationData locationData, boolean forceRetrieveFromWeb) {
        synchronized (lock) {

            AppHolder.getAppInterface().logMessage("[wea] Foreca getHourlyForecastData, location = " + locationData.fullLocationName);

            try {
                // Eight periods of three hours cover the next 24 hours.
                String url = API_URL + "forecast/3hourly/" + getLocationPath(locationData) + "?periods=8&dataset=full&" + getUnitParams();

                InputStream stream = WeatherHttpClient.openStreamWithDefaults(new URL(url),
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".fch",
                        forceRetrieveFromWeb);

                JSONArray periods = new JSONObject(readStream(stream)).getJSONArray("forecast");

                // Created before the loop. If the daily step added no day, getFirstHour is null,
                // the NullPointerException is caught below, and no DailyForecast is added.
                DailyForecast currentDay = addCurrentDay(weatherData);

                for (int i = 0; i < periods.length(); i++) {
                    JSONObject item = periods.getJSONObject(i);
                    PeriodForecast period = new PeriodForecast();
                    // Numbered from 1 in response order.
                    period.index = i + 1;

                    // "2014-04-22T15:00+03:00" is local time, so the hour is read as it stands.
                    period.startHour = NumberParser.parseHourOfDay(item.optString("time"));
                    // Example: 15 gives 18, and 21 wraps to 0.
                    period.endHour = (period.startHour + 3) % 24;

                    period.conditionName = item.optString("symbolPhrase");
                    period.conditionId = toCondition(item.optString("symbol"));

                    period.windDirection = "" + item.optInt("windDir");
                    period.windDirectionCode = item.optString("windDirString");
                    // m/s to km/h
                    period.windSpeed = "" + item.optDouble("windSpeed", 0) * 3.6;

                    // Kept unrounded as double text, e.g. "12.3", unlike the rounded daily
                    // temperatures.
                    period.temperature = "" + item.optDouble("temperature", 0);
                    period.precipitation = "" + item.optDouble("precipAccum", 0);
                    period.pressure = item.optString("pressure");
                    period.humidity = "" + item.optInt("relHumidity");
                    period.windChill = WeatherUtilities.formatWindChill(period.temperature, period.windSpeed);
                    period.dewPoint = WeatherUtilities.formatDewPoint(period.temperature, period.humidity);

                    // The day is already in the forecast, so periods added before a later
                    // exception stay with it.
                    currentDay.periods.add(period);
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    }

    /**
     * Today's date at a local "HH:mm" or "HH:mm:ss" time. Text that does not parse gives the
     * current time.
     */
    private static Calendar parseLocalTime(String time) {
        // Starts from the device's current date and time in its default zone; the parsed fields
        // then replace the time of day. Example: "06:45:12" gives today at 06:45:12.000.
        Calendar c = Calendar.getInstance();
        try {
            String[] parts = time.split(":");
            // Fields are set one at a time, so a failure keeps those already set. Example: "07"
            // sets the hour, then parts[1] throws, and the minute stays at the current value. ""
            // fails at the first parse and leaves the current time unchanged.
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            c.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
            c.set(Calendar.MILLISECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    public static String readStream(InputStream stream) throws Exception {
        StringBuilder text = new StringBuilder();
        // Decodes the whole stream as UTF-8. Closing the reader in finally also closes the stream
        // passed in.
        InputStreamReader in = new InputStreamReader(stream, "UTF-8");
        try {
            int read;
            char[] buff = new char[1024];
            // Reads up to 1024 chars at a time until read returns -1 at end of stream.
            while ((read = in.read(buff)) != -1) {
                text.append(buff, 0, read);
            }
        } finally {
            in.close();
        }
        return text.toString();
    }

    /**
     * Adds one DailyForecast, seeded from today's ForecastDay, and returns it for the periods.
     */
    public static DailyForecast addCurrentDay(WeatherForecast weatherData) {
        // Needs at least one ForecastDay; with none, dayInfo is null and the next line throws
        // NullPointerException.
        ForecastDay dayInfo = weatherData.getFirstHour();
        DailyForecast currentDay = new DailyForecast();
        currentDay.minTemp = dayInfo.minTemp;
        currentDay.maxTemp = dayInfo.maxTemp;
        currentDay.date = dayInfo.date;
        // The day's condition serves as both summary and icon.
        currentDay.summary = dayInfo.condition;
        currentDay.icon = dayInfo.condition;
        // Appended on every call, so calling twice adds two days.
        weatherData.getDaily().add(currentDay);
        return currentDay;
    }

    /**
     * Maps a Foreca weather symbol such as "d421" to a condition. After the day/night letter, the
     * first digit is the cloudiness (0 clear .. 4 overcast, 5 thin high clouds, 6 fog), the second
     * the precipitation (0 none, 1 slight, 2 showers, 3 precipitation, 4 thunder) and the third
     * its type (0 rain, 1 sleet, 2 snow).
     */
    static WeatherStrings.WeatherCondition toCondition(String symbol) {
        // The first char, the day/night letter, is never read; only chars 1 to 3 decide the
        // condition.
        if (symbol == null || symbol.length() < 4) {
            return WeatherStrings.WeatherCondition.UNAVAILABLE;
        }
        char clouds = symbol.charAt(1);
        char rate = symbol.charAt(2);
        char type = symbol.charAt(3);

        // No precipitation, so clouds alone decide. Example: "d600" gives OTHER_FOG, and a cloud
        // digit above 6 gives UNAVAILABLE.
        if (rate == '0') {
            switch (clouds) {
                case '0':
                    return WeatherStrings.WeatherCondition.CLOUDS_CLEAR;
                case '1':
                    return WeatherStrings.WeatherCondition.CLOUDS_MOSTLY_SUNNY;
                case '2':
                    return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_CLOUDY;
                case '3':
                    return WeatherStrings.WeatherCondition.CLOUDS_MOSTLY_CLOUDY;
                case '4':
                    return WeatherStrings.WeatherCondition.CLOUDS_OVERCAST;
                case '5':
                    return WeatherStrings.WeatherCondition.CLOUDS_FAIR;
                case '6':
                    return WeatherStrings.WeatherCondition.OTHER_FOG;
                default:
                    return WeatherStrings.WeatherCondition.UNAVAILABLE;
            }
        } else if (rate == '4') {
            // thunder: possible with few clouds, certain under overcast
            if (clouds <= '2') {
                // Compares chars, so cloud digits '0' to '2' all land here. Example: "d240" gives
                // a chance of thunderstorms.
                return WeatherStrings.WeatherCondition.THUNDERSTORM_CHANCE_OF_THUNDERSTORM;
            } else if (clouds == '3') {
                return WeatherStrings.WeatherCondition.THUNDERSTORM_SCATTERED_THUNDERSTORMS;
            }
            return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;
        } else if (type == '1') {
            return WeatherStrings.WeatherCondition.ICE_SLEET;
        } else if (type == '2') {
            if (rate == '1') {
                return WeatherStrings.WeatherCondition.SNOW_LIGHT_SNOW;
            } else if (rate == '2') {
                // Example: "d422" gives SNOW_SNOW and "d322" gives SNOW_SNOW_SHOWERS; rate 3 falls
                // through to heavy snow.
                return clouds == '4' ? WeatherStrings.WeatherCondition.SNOW_SNOW : WeatherStrings.WeatherCondition.SNOW_SNOW_SHOWERS;
            }
            return WeatherStrings.WeatherCondition.SNOW_HEAVY_SNOW;
        } else {
            // Type 0, and any other type digit, is read as rain. Example: "n320" gives
            // RAIN_SHOWERS and "d430" gives RAIN_HEAVY_SHOWERS.
            if (rate == '1') {
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;
            } else if (rate == '2') {
                return clouds == '4' ? WeatherStrings.WeatherCondition.RAIN_RAIN : WeatherStrings.WeatherCondition.RAIN_SHOWERS;
            }
            return WeatherStrings.WeatherCondition.RAIN_HEAVY_SHOWERS;
        }
    }
}
