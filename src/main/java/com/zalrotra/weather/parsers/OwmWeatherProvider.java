/*
 * Assembles a WeatherForecast for one location from three XML requests to the OpenWeatherMap API:
 * current conditions, daily forecast and hourly forecast, in that order. The current-conditions
 * parse creates the object, its times are shifted into the location's timezone, and the other two
 * parses add to it. Today's minimum and maximum are then set from the first periods, and
 * precipitation chance is updated. Each request holds one static lock, so fetches from different
 * threads run one at a time. A failure in the first request yields null; failures in the later
 * ones are logged and the forecast is returned with what it already holds.
 */
package com.zalrotra.weather.parsers;

import android.content.Context;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.TimeZoneUtils;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.forecast.CityData;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.CommonUtils;
import com.zalrotra.weather.util.GmtOffsetFormatter;
import com.zalrotra.weather.util.WeatherHttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class OwmWeatherProvider {

    /**
     * Held by each of the three fetch methods for the whole request and parse, so they never
     * overlap across threads.
     */
    protected static Object lock = new Object();

    /**
     * Ends in a slash so a file name can be appended directly.
     */
    private static String getCacheDir() {
        return AppHolder.getAppInterface().getAppFolder() + "/";
    }

    public static WeatherForecast getWeatherData(Context context, LocationData locationData, boolean forceRetrieveFromWeb, String caller) {
        return fetchWeatherData(context, locationData, forceRetrieveFromWeb, caller);
    }

    /**
     * Behaves exactly like getWeatherData; both delegate to fetchWeatherData.
     */
    public static WeatherForecast loadWeatherData(Context context, LocationData location, boolean forceRetrieveFromWeb, String caller) {
        return fetchWeatherData(context, location, forceRetrieveFromWeb, caller);
    }

    private static WeatherForecast fetchWeatherData(Context context, LocationData locationData, boolean forceRetrieveFromWeb, String caller) {

        AppHolder.getAppInterface().logMessage("[wea] OWM Requesting weather for " + locationData.locationName);

        // get timezone information
        String tz = WeatherUtilities.getTimezone(context, locationData, "OwmWeatherParser.getWeatherData");
        // An empty result leaves the location's stored timezone and offset as they were.
        if (!tz.equals("")) {
            locationData.timezone = tz;
            locationData.timezoneOffset = GmtOffsetFormatter.formatOffset(locationData.timezone);
        }

        // Current conditions come first. The later steps add to this same object; without them
        // there is no forecast to return.
        WeatherForecast weather = getCurrentDayData(null, locationData, forceRetrieveFromWeb, caller);
        if (weather == null) {
            return null;
        }

        // check city's sunrise/sunset time
        CityData city = weather.getCurrent();
        // Sunrise and sunset are shifted only when they differ; observation and update times are
        // shifted in every case.
        if (city.sunrise.getTimeInMillis() != city.sunset.getTimeInMillis()) {
            // shift sunrise and sunset times to match current timezone
            city.sunrise = TimeZoneUtils.shiftToZone(city.sunrise, locationData.timezone);
            city.sunset = TimeZoneUtils.shiftToZone(city.sunset, locationData.timezone);
        }
        city.observationTime = TimeZoneUtils.shiftToZone(city.observationTime, locationData.timezone);
        city.lastUpdate = TimeZoneUtils.shiftToZone(city.lastUpdate, locationData.timezone);

        // Daily runs before hourly so the hourly handler finds days in place and attaches periods
        // to the last one. Return values are discarded, so only changes made to weather itself
        // reach the caller.
        getForecastData(weather, locationData, forceRetrieveFromWeb, caller);

        getHourlyForecastData(weather, locationData, forceRetrieveFromWeb, caller);

        // Reads the hourly periods, so it must follow the hourly fetch.
        applyTemperatureExtremes(weather);

        // update hourly precipitation chance
        WeatherUtilities.computePrecipitationChance(weather);

        return weather;
    }

    /**
     * Sets today's minimum and maximum from at most the first 8 periods of the first day, kept
     * strictly on either side of the current temperature when compared as whole numbers. Example:
     * current 20.4 and periods from 18.0 to 20.9 give highest 20.9, whose integer part 20 is not
     * above 20, so the maximum becomes 21.4; lowest 18.0 is already below and stays. Any
     * exception, such as a forecast with no first day, is printed and ends the adjustment.
     */
    private static void applyTemperatureExtremes(WeatherForecast wData) {
        try {
            float temperature = 0.0f;
            float lowest = 1000.0f;
            float highest = -1000.0f;
            // only the first 8 periods are taken into account
            for (int i = 0; i < wData.getFirstDay().getPeriods().size() && i < 8; i++) {
                try {
                    // A temperature that does not parse leaves the previous period's value (0.0
                    // for the first) in temperature, so that value is counted again.
                    temperature = Float.parseFloat(wData.getFirstDay().getPeriod(i).temperature);
                } catch (NumberFormatException e) {
                }

                if (temperature < lowest) {
                    lowest = temperature;
                }
                if (temperature > highest) {
                    highest = temperature;
                }
            }

            // The sentinels survive only when the first day has no periods, and then neither
            // extreme is written.
            if (highest != -1000.0f) {
                // keep the maximum above the current temperature
                if ((int) highest <= (int) wData.getCurrent().temperature) {
                    highest = wData.getCurrent().temperature + 1.0f;
                }
                wData.getHour(0).maxTemp = highest;
            }
            if (lowest != 1000.0f) {
                // keep the minimum below the current temperature
                if ((int) lowest >= (int) wData.getCurrent().temperature) {
                    lowest = wData.getCurrent().temperature - 1.0f;
                }
                wData.getHour(0).minTemp = lowest;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with null, so the result stays null unless the request and parse reach
     * handler.getWeather(); any exception is logged through CommonUtils.
     */
    private static WeatherForecast getCurrentDayData(WeatherForecast weatherData,
                                                     LocationData locationData,
                                                     boolean forceRetrieveFromWeb, String caller) {
        synchronized (lock) {

            AppHolder.getAppInterface().logMessage("[wea] getCurrentDayData called from " + caller +
                    ", location/cityId = " + locationData.fullLocationName + "/" +
                    locationData.owmCityId);

            try {
                String url = "";
                url += "http://pro.openweathermap.org/data/2.5/weather?mode=xml";
                url += "&units=metric";

                // add api key to the url
                url += "&APPID=YOUR_OWM_APP_ID";

                String locationString = "";
                // Coordinates select the place; owmCityId appears only in the log line.
                locationString += "&lat=" + locationData.latitude + "&lon=" + locationData.longitude;
                url += locationString;
                // The API key parameter is removed before the URL is logged.
                AppHolder.getAppInterface().logMessage("[wea] Quering owm, " + url.replace("&APPID=YOUR_OWM_APP_ID", ""));

                URL requestUrl = new URL(url.replace(" ", "%20"));
                // The fourth argument is a file path under the app folder built from the
                // lowercased search id, with a suffix per request kind: .omf_c here, .omfd for
                // daily and .omf_h for hourly, so the three responses never share a file.
                InputStream stream = WeatherHttpClient.openStream(requestUrl,
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".omf_c",
                        forceRetrieveFromWeb);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // the parser does not support these features
                }
                CurrentWeatherHandler handler = new CurrentWeatherHandler();
                xr.setContentHandler(handler);
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                InputSource is = new InputSource(reader);
                is.setEncoding("UTF-8");

                AppHolder.getAppInterface().logMessage("[wea] Parsing input stream");
                xr.parse(is);
                // The handler's result becomes the forecast that the other two requests add to.
                weatherData = handler.getWeather();
                weatherData.setUpdateTime(Calendar.getInstance());

            } catch (Exception e) {
                CommonUtils.logException(e);
            }

            return weatherData;
        }
    }


    /**
     * Expects the forecast from getCurrentDayData; a null one makes setUpdateTime throw, which is
     * caught and logged.
     */
    private static WeatherForecast getForecastData(WeatherForecast weatherData,
                                                   LocationData locationData,
                                                   boolean forceRetrieveFromWeb,
                                                   String caller) {
        synchronized (lock) {

            AppHolder.getAppInterface().logMessage("[wea] getForecastData called from " + caller +
                    ", location/cityId = " + locationData.fullLocationName + "/" +
                    locationData.owmCityId);

            try {
                String url = "";
                url += "http://pro.openweathermap.org/data/2.5/forecast/daily?mode=xml";
                url += "&units=metric";
                url += "&APPID=YOUR_OWM_APP_ID";

                String locationString = "";
                locationString += "&lat=" + locationData.latitude + "&lon=" + locationData.longitude;
                url += locationString;
                URL requestUrl = new URL(url.replace(" ", "%20"));

                InputStream stream = WeatherHttpClient.openStreamWithDefaults(requestUrl,
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".omfd",
                        forceRetrieveFromWeb);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // the parser does not support these features
                }
                ForecastHandler handler = new ForecastHandler(weatherData);
                xr.setContentHandler(handler);
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                InputSource is = new InputSource(reader);
                is.setEncoding("UTF-8");
                xr.parse(is);

                // The update time is stamped on the forecast passed in before weatherData is
                // replaced by the handler's result.
                weatherData.setUpdateTime(Calendar.getInstance());
                weatherData = handler.getWeather();
            } catch (Exception e) {
                CommonUtils.logException(e);
            }

            return weatherData;
        }
    }

    /**
     * Like getForecastData, it expects the forecast built by the earlier steps and adds hour
     * periods to the last day of that forecast.
     */
    private static WeatherForecast getHourlyForecastData(WeatherForecast weatherData,
                                                         LocationData locationData,
                                                         boolean forceRetrieveFromWeb, String caller) {
        synchronized (lock) {

            AppHolder.getAppInterface().logMessage("[wea] getHourlyForecastData called from " + caller +
                    ", location/cityId = " + locationData.fullLocationName + "/" +
                    locationData.owmCityId);

            try {
                String url = "";
                url += "http://pro.openweathermap.org/data/2.5/forecast?mode=xml";
                url += "&units=metric";
                url += "&APPID=YOUR_OWM_APP_ID";

                String locationString = "";
                locationString += "&lat=" + locationData.latitude + "&lon=" + locationData.longitude;
                url += locationString;
                URL requestUrl = new URL(url.replace(" ", "%20"));

                InputStream stream = WeatherHttpClient.openStreamWithDefaults(requestUrl,
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".omf_h",
                        forceRetrieveFromWeb);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // the parser does not support these features
                }
                // Given this non-null forecast, the handler adds to it instead of creating a new
                // one, so getWeatherData returns the same object.
                HourlyForecastHandler handler = new HourlyForecastHandler(weatherData);
                xr.setContentHandler(handler);
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                InputSource is = new InputSource(reader);
                is.setEncoding("UTF-8");
                xr.parse(is);

                weatherData.setUpdateTime(Calendar.getInstance());
                weatherData = handler.getWeatherData();
            } catch (Exception e) {
                CommonUtils.logException(e);
            }

            return weatherData;
        }
    }
}
