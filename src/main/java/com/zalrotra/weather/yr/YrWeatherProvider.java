/*
 * Builds a WeatherForecast for one location from yr.no XML. getWeatherData settles the location's
 * timezone and a fixed-offset zone, and getForecastData parses the series into YrTime items
 * through ForecastHandler. setCurrentData, getSunData, setDays and setPeriods then fill the
 * current city, the sun times, the day list and today's periods from that one list. Each of the
 * two downloads runs in its own block under the shared lock. setPeriods must follow setDays
 * because its DailyForecast is built from the first day, and all grouping uses the same zone so
 * that days and periods agree.
 */
package com.zalrotra.weather.yr;

import android.content.Context;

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
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills one forecast from yr.no: the locationforecast XML (a series of UTC times, each either a
 * point in time with temperature, wind, humidity and pressure, or a period with precipitation and
 * a weather symbol) and the sunrise XML of the location's date. Days and today's periods are built
 * from the series in the location's time zone.
 */
public final class YrWeatherProvider {

    /**
     * Shared by all fetch steps, so only one request and parse runs at a time across threads.
     */
    protected static Object lock = new Object();

    /**
     * Today's periods cover this many hours from the first period.
     */
    private static final long PERIOD_HOURS = 24;

    /**
     * Cache file paths are built as this prefix plus a file name.
     */
    private static String getCacheDir() {
        return AppHolder.getAppInterface().getAppFolder() + "/";
    }

    /**
     * Returns null only when the series is missing or empty, or when the current data cannot be
     * set. Failures in the sun data, days, periods or precipitation chance are logged and the
     * partial forecast is returned. setDays and setPeriods share one try, so if setDays throws, no
     * periods are added.
     */
    public static WeatherForecast getWeatherData(Context context, LocationData locationData, boolean forceRetrieveFromWeb, String caller) {

        AppHolder.getAppInterface().logMessage("[wea] YR Requesting weather for " + locationData.locationName + ", called from " + caller);

        // get timezone information
        String tz = WeatherUtilities.getTimezone(context, locationData, "YrWeatherProvider.getWeatherData");
        // The stored timezone and offset change only when the lookup returns a non-empty zone.
        if (!tz.equals("")) {
            locationData.timezone = tz;
            locationData.timezoneOffset = GmtOffsetFormatter.formatOffset(locationData.timezone);
        }
        // The zone is a fixed GMT offset, so one offset applies to the whole series with no
        // daylight-saving change inside it. TimeZone.getTimeZone falls back to GMT for an ID it
        // cannot read.
        TimeZone zone = TimeZone.getTimeZone("GMT" + GmtOffsetFormatter.formatOffset(locationData.timezone));

        ArrayList<YrTime> times = getForecastData(locationData, forceRetrieveFromWeb, caller);
        // Without a forecast there is nothing to return.
        if (times == null || times.isEmpty()) {
            return null;
        }

        WeatherForecast weather = new WeatherForecast();
        try {
            setCurrentData(context, weather, times);
        } catch (Exception e) {
            CommonUtils.logException(e);
            return null;
        }

        CityData city = weather.getCurrent();
        // Runs after setCurrentData because it writes into the same CityData. If the sun request
        // fails, sunrise and sunset stay as the new CityData held them.
        getSunData(city, locationData, zone, forceRetrieveFromWeb);
        city.observationTime = TimeZoneUtils.shiftToZone(city.observationTime, locationData.timezone);
        city.lastUpdate = TimeZoneUtils.shiftToZone(city.lastUpdate, locationData.timezone);

        try {
            setDays(context, weather, times, zone);
            setPeriods(context, weather, times, zone);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        // update hourly precipitation chance
        try {
            WeatherUtilities.computePrecipitationChance(weather);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        // The update time is set only here, after all steps have run.
        weather.setUpdateTime(Calendar.getInstance());
        return weather;
    }

    /**
     * Requests the locationforecast of the location's coordinates. Returns null on any error.
     */
    private static ArrayList<YrTime> getForecastData(LocationData locationData, boolean forceRetrieveFromWeb, String caller) {
        // The lock covers the download and the full SAX parse. handler.times is read only after
        // parse returns, so a parse error yields null rather than a partial list.
        synchronized (lock) {
            ArrayList<YrTime> times = null;

            AppHolder.getAppInterface().logMessage("[wea] YR getForecastData called from " + caller +
                    ", location = " + locationData.fullLocationName);

            try {
                String url = "http://api.yr.no/weatherapi/locationforecast/1.9/?lat=" + locationData.latitude +
                        "&lon=" + locationData.longitude;
                AppHolder.getAppInterface().logMessage("[wea] Quering yr.no, " + url);

                // Cached under the lowercased search id with the .yrf extension.
                InputStream stream = WeatherHttpClient.openStream(new URL(url),
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".yrf",
                        forceRetrieveFromWeb);

                ForecastHandler handler = new ForecastHandler();
                parse(stream, handler);
                times = handler.times;
            } catch (Exception e) {
                CommonUtils.logException(e);
            }

            return times;
        }
    }

    /**
     * Sets today's sunrise and sunset from the sunrise XML of the location's local date. The UTC
     * times are shifted to the location's offset as for the other servers.
     */
    private static void getSunData(CityData city, LocationData locationData, TimeZone zone, boolean forceRetrieveFromWeb) {
        // Takes the same lock as getForecastData, but in a separate block, so another request may
        // run between the two downloads.
        synchronized (lock) {
            try {
                // The date is formatted in the location's zone, so at 23:30 UTC a location at
                // +02:00 already asks for the next day.
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                day.setTimeZone(zone);
                String url = "http://api.yr.no/weatherapi/sunrise/1.1/?lat=" + locationData.latitude +
                        "&lon=" + locationData.longitude + "&date=" + day.format(new Date());

                // Cached under the .yrs extension, apart from the forecast's .yrf file.
                InputStream stream = WeatherHttpClient.openStreamWithDefaults(new URL(url),
                        locationData.locationSearchId, MyLocation.indexOf(locationData),
                        getCacheDir() + locationData.locationSearchId.toLowerCase() + ".yrs",
                        forceRetrieveFromWeb);

                SunHandler handler = new SunHandler();
                parse(stream, handler);

                // Both attributes must be present; otherwise the sun times are left as they were.
                if (handler.rise != null && handler.set != null) {
                    // Read as wall time in the device's zone, then moved by the location's offset.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    city.sunrise = Calendar.getInstance();
                    // substring(0, 19) keeps the date and time and drops any zone suffix. A
                    // shorter string throws into the catch.
                    city.sunrise.setTime(df.parse(handler.rise.substring(0, 19)));
                    city.sunset = Calendar.getInstance();
                    city.sunset.setTime(df.parse(handler.set.substring(0, 19)));
                    city.sunrise = TimeZoneUtils.shiftToZone(city.sunrise, locationData.timezone);
                    city.sunset = TimeZoneUtils.shiftToZone(city.sunset, locationData.timezone);
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 and hands every start element to the handler. Parse errors
     * propagate to the caller.
     */
    private static void parse(InputStream stream, DefaultHandler handler) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Elements are matched by local name, which a namespace-aware parser always fills.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        try {
            // External entities are switched off where the parser allows it, so the document is
            // read without fetching anything it references.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // the parser does not support these features
        }
        xr.setContentHandler(handler);
        // The reader decodes the bytes as UTF-8 itself, so an encoding declared inside the XML
        // does not decide the decoding.
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        InputSource is = new InputSource(reader);
        is.setEncoding("UTF-8");
        xr.parse(is);
    }

    /**
     * Current conditions: the first point in time and the first period's symbol.
     */
    private static void setCurrentData(Context context, WeatherForecast weather, ArrayList<YrTime> times) {
        YrTime now = null;
        YrTime period = null;
        // The whole list is scanned: now ends up as the first point and period as the first
        // period.
        for (int i = 0; i < times.size(); i++) {
            YrTime t = times.get(i);
            if (t.isPoint() && now == null) {
                now = t;
            } else if (!t.isPoint() && period == null) {
                period = t;
            }
        }

        CityData city = weather.getCurrent();
        // The date is stamped from the device clock as yyMMdd, as for the other servers.
        city.date = new SimpleDateFormat("yyMMdd").format(Calendar.getInstance().getTime());

        // Rounded to a whole degree, e.g. 12.5 becomes 13.
        city.temperature = Math.round(Double.parseDouble(now.temperature));
        // Humidity is rounded to a whole number, e.g. "81.4" gives "81".
        city.humidity = "" + (int) Math.round(Double.parseDouble(now.humidity));
        city.pressure = WeatherUtilities.normalizeDecimal(now.pressure);
        city.seaLevelPressure = city.pressure;

        city.windSpeed = now.windSpeed;
        city.windDegree = now.windDegree;
        city.windCode = WeatherUtilities.degreesToCompass(now.windDegree);
        city.windName = now.windName;
        city.windText = city.windSpeed + " kmph " + city.windCode;
        city.windChill = WeatherUtilities.computeWindChill(city.temperature, city.windSpeed);
        city.dewPoint = WeatherUtilities.computeDewPoint(city.temperature, city.humidity);

        city.clouds = now.clouds;
        // The condition comes from the first period, because points carry no symbol. conditionText
        // is looked up from that condition, and icon keeps the symbol's id attribute.
        city.condition = toCondition(period.symbol);
        city.conditionText = WeatherStrings.getConditionText(context, city.condition, false);
        city.icon = period.symbolId;
    }

    /**
     * One ForecastDay per local date of the series, today first: the lowest and highest point
     * temperature, the symbol of the period nearest to noon and the precipitation of the periods
     * that do not overlap.
     */
    private static void setDays(Context context, WeatherForecast weather, ArrayList<YrTime> times, TimeZone zone) {
        // Dates are formatted and hours read in the location's zone, so a time at 23:00 UTC falls
        // on the next day for a location at +02:00.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyMMdd");
        dayFormat.setTimeZone(zone);
        Calendar local = Calendar.getInstance(zone);

        // days finds the ForecastDay for a date, and noonDistance keeps each date's best distance
        // to noon. countedUntil is the end of the last period whose precipitation was added, and
        // it carries across dates.
        HashMap<String, ForecastDay> days = new HashMap<String, ForecastDay>();
        HashMap<String, Integer> noonDistance = new HashMap<String, Integer>();
        long countedUntil = 0;

        for (int i = 0; i < times.size(); i++) {
            YrTime t = times.get(i);
            local.setTimeInMillis(t.from);
            String date = dayFormat.format(local.getTime());

            ForecastDay day = days.get(date);
            if (day == null) {
                // Periods come after the point they start at, so each date opens with a point.
                if (!t.isPoint()) {
                    continue;
                }
                day = new ForecastDay();
                day.date = date;
                day.dayOfWeek = local.get(Calendar.DAY_OF_WEEK);
                day.compass = WeatherUtilities.getWeekdayName(day.dayOfWeek);
                day.dayLabel = day.compass;
                // Extreme starting values, so the first point's temperature replaces both.
                day.maxTemp = -1000;
                day.minTemp = 1000;
                day.precipitation = "0";
                days.put(date, day);
                weather.getHourly().add(day);
            }

            if (t.isPoint()) {
                float temp = Float.parseFloat(t.temperature);
                if (temp > day.maxTemp) {
                    day.maxTemp = temp;
                }
                if (temp < day.minTemp) {
                    day.minTemp = temp;
                }
                // Wind, pressure and humidity are copied from the day's first point and then from
                // every point up to hour 12. The last point at or before noon therefore wins, and
                // a day whose points all come after noon keeps its first point.
                if (day.windSpeed.equals("") || local.get(Calendar.HOUR_OF_DAY) <= 12) {
                    day.windSpeed = t.windSpeed;
                    day.windDegree = t.windDegree;
                    day.windCode = WeatherUtilities.degreesToCompass(t.windDegree);
                    day.windName = t.windName;
                    day.pressure = t.pressure;
                    day.humidity = t.humidity;
                }
            } else {
                // Distance in hours from noon, e.g. a period starting at 11 gives 1 and one
                // starting at 15 gives 3. The test is strict, so of two equal distances the
                // earlier period keeps the symbol.
                int distance = Math.abs(local.get(Calendar.HOUR_OF_DAY) - 12);
                if (noonDistance.get(date) == null || distance < noonDistance.get(date)) {
                    noonDistance.put(date, distance);
                    day.condition = toCondition(t.symbol);
                    day.symbolName = WeatherStrings.getConditionText(context, day.condition, false);
                }
                // Periods of several lengths can start at the same time; each hour is counted once.
                if (t.from >= countedUntil) {
                    countedUntil = t.to;
                    double sum = Double.parseDouble(day.precipitation) + Double.parseDouble(t.precipitation);
                    // kept to two decimals, e.g. "3.12"
                    day.precipitation = "" + Math.round(sum * 100) / 100.0;
                }
            }
        }

        // Rounded to whole degrees, e.g. -0.4 becomes 0.
        for (int i = 0; i < weather.getHourly().size(); i++) {
            ForecastDay day = weather.getHour(i);
            day.maxTemp = Math.round(day.maxTemp);
            day.minTemp = Math.round(day.minTemp);
        }
        // today's precipitation, as for the other servers
        weather.getCurrent().precipitation = weather.getFirstHour().precipitation;
    }

    /**
     * Adds one DailyForecast, seeded from today's ForecastDay, holding the periods that do not
     * overlap within the first 24 hours.
     */
    private static void setPeriods(Context context, WeatherForecast weather, ArrayList<YrTime> times, TimeZone zone) {
        // Maps each point's start time to the point, so a period can take temperature, wind,
        // pressure and humidity from the point at its start. A later point with the same time
        // replaces an earlier one.
        HashMap<Long, YrTime> points = new HashMap<Long, YrTime>();
        for (int i = 0; i < times.size(); i++) {
            if (times.get(i).isPoint()) {
                points.put(times.get(i).from, times.get(i));
            }
        }

        DailyForecast currentDay = ForecaWeatherProvider.addCurrentDay(weather);

        Calendar local = Calendar.getInstance(zone);
        long first = -1;
        long countedUntil = 0;
        for (int i = 0; i < times.size(); i++) {
            YrTime t = times.get(i);
            YrTime point = points.get(t.from);
            // Skipped are points, periods with no point at their start, and periods that start
            // before the last taken period ends. E.g. once 12:00 to 13:00 is taken, a 12:00 to
            // 18:00 period is skipped.
            if (t.isPoint() || point == null || t.from < countedUntil) {
                continue;
            }
            if (first == -1) {
                first = t.from;
            }
            // The window is measured from the first taken period. E.g. a first period at 14:00
            // ends the loop at the first period starting at 14:00 the next day or later, which
            // relies on the series being in time order.
            if (t.from >= first + PERIOD_HOURS * 3600000L) {
                break;
            }
            countedUntil = t.to;

            PeriodForecast period = new PeriodForecast();
            // index counts from 1 in the order the periods are added.
            period.index = currentDay.periods.size() + 1;
            local.setTimeInMillis(t.from);
            period.startHour = local.get(Calendar.HOUR_OF_DAY);
            local.setTimeInMillis(t.to);
            // The end hour is the local hour of to, so a 6-hour period from 18:00 ends at 0.
            period.endHour = local.get(Calendar.HOUR_OF_DAY);

            period.conditionId = toCondition(t.symbol);
            period.conditionName = WeatherStrings.getConditionText(context, period.conditionId, false);
            // The degree string is parsed and truncated, e.g. "225.7" gives "225". The compass
            // code is taken from the untruncated string.
            period.windDirection = "" + (int) Float.parseFloat(point.windDegree);
            period.windDirectionCode = WeatherUtilities.degreesToCompass(point.windDegree);
            period.windSpeed = point.windSpeed;
            period.temperature = point.temperature;
            period.precipitation = t.precipitation;
            period.pressure = point.pressure;
            period.humidity = point.humidity;
            period.windChill = WeatherUtilities.formatWindChill(period.temperature, period.windSpeed);
            period.dewPoint = WeatherUtilities.formatDewPoint(period.temperature, period.humidity);

            currentDay.periods.add(period);
        }
    }

    /**
     * Maps a yr.no weather symbol number to a condition. Night variants add 100 to the number.
     */
    static WeatherStrings.WeatherCondition toCondition(int symbol) {
        // Only the remainder by 100 is matched, so night symbol 103 is read as 3, partly cloudy.
        // 0, which is the YrTime default, and any unlisted number give UNAVAILABLE.
        switch (symbol % 100) {
            case 1:
                // Sun
                return WeatherStrings.WeatherCondition.CLOUDS_CLEAR;
            case 2:
                // LightCloud
                return WeatherStrings.WeatherCondition.CLOUDS_MOSTLY_SUNNY;
            case 3:
                // PartlyCloud
                return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_CLOUDY;
            case 4:
                // Cloud
                return WeatherStrings.WeatherCondition.CLOUDS_CLOUDY;
            case 5:
            case 40:
                // LightRainSun, DrizzleSun
                return WeatherStrings.WeatherCondition.RAIN_SCATTERED_SHOWERS;
            case 41:
                // RainSun
                return WeatherStrings.WeatherCondition.RAIN_SHOWERS;
            case 6:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // showers with thunder
                return WeatherStrings.WeatherCondition.THUNDERSTORM_SCATTERED_THUNDERSTORMS;
            case 11:
            case 14:
            case 22:
            case 23:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                // thunder
                return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;
            case 7:
            case 12:
            case 42:
            case 43:
            case 47:
            case 48:
                // sleet
                return WeatherStrings.WeatherCondition.ICE_SLEET;
            case 8:
            case 44:
                // SnowSun, LightSnowSun
                return WeatherStrings.WeatherCondition.SNOW_SNOW_SHOWERS;
            case 9:
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;
            case 10:
                return WeatherStrings.WeatherCondition.RAIN_RAIN;
            case 13:
                return WeatherStrings.WeatherCondition.SNOW_SNOW;
            case 15:
                return WeatherStrings.WeatherCondition.OTHER_FOG;
            case 45:
            case 50:
                return WeatherStrings.WeatherCondition.SNOW_HEAVY_SNOW;
            case 46:
                return WeatherStrings.WeatherCondition.RAIN_DRIZZLE;
            case 49:
                return WeatherStrings.WeatherCondition.SNOW_LIGHT_SNOW;
            default:
                return WeatherStrings.WeatherCondition.UNAVAILABLE;
        }
    }

    /**
     * One time element: a point in time (from equals to) or a period.
     */
    private static final class YrTime {
        /**
         * Milliseconds since the epoch in UTC, or 0 when the attribute could not be parsed.
         */
        long from;
        long to;
        /**
         * The numeric fields start as "0", so a time element without that child still parses where
         * later code reads it as a number.
         */
        String temperature = "0";
        // km/h
        String windSpeed = "0";
        String windDegree = "0";
        String windName = "";
        String humidity = "0";
        String pressure = "0";
        String clouds = "";
        String precipitation = "0";
        int symbol = 0;
        String symbolId = "";

        /**
         * Two unparsable times both give 0 and therefore count as a point.
         */
        boolean isPoint() {
            return from == to;
        }
    }

    /**
     * SAX handler for the locationforecast XML. The values of each time element sit in its
     * location element.
     */
    private static final class ForecastHandler extends DefaultHandler {
        ArrayList<YrTime> times = new ArrayList<YrTime>();
        /**
         * The latest time element; every value element that follows is written into it until the
         * next time element starts.
         */
        YrTime current = null;

        /**
         * "2014-04-22T12:00:00Z" in UTC. Text that does not parse gives 0.
         */
        private long parseUtc(String dt) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Only the first 19 characters are parsed, so the trailing Z or any offset is
                // dropped and UTC is applied instead. A shorter or null string falls into the
                // catch.
                return df.parse(dt.substring(0, 19)).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
            // Names are compared without regard to case, on the local name that the
            // namespace-aware parser supplies.
            if (localName.equalsIgnoreCase("time")) {
                current = new YrTime();
                current.from = parseUtc(attrs.getValue("from"));
                current.to = parseUtc(attrs.getValue("to"));
                // Times are added in document order, which setDays and setPeriods depend on.
                times.add(current);
            } else if (localName.equalsIgnoreCase("temperature")) {
                current.temperature = attrs.getValue("value");
            } else if (localName.equalsIgnoreCase("windDirection")) {
                current.windDegree = attrs.getValue("deg");
                current.windName = attrs.getValue("name");
            } else if (localName.equalsIgnoreCase("windSpeed")) {
                // m/s to km/h, e.g. 4.2 gives "15.1"
                DecimalFormat df = new DecimalFormat("#.#");
                // Replacing the comma keeps a dot separator in locales where DecimalFormat writes
                // a comma.
                current.windSpeed = df.format(Double.parseDouble(attrs.getValue("mps")) * 3.6).replace(",", ".");
            } else if (localName.equalsIgnoreCase("humidity")) {
                current.humidity = attrs.getValue("value");
            } else if (localName.equalsIgnoreCase("pressure")) {
                current.pressure = attrs.getValue("value");
            } else if (localName.equalsIgnoreCase("cloudiness")) {
                current.clouds = attrs.getValue("percent");
            } else if (localName.equalsIgnoreCase("precipitation")) {
                current.precipitation = attrs.getValue("value");
            } else if (localName.equalsIgnoreCase("symbol")) {
                // A symbol without a numeric number attribute throws and ends the parse, and
                // getForecastData then returns null.
                current.symbol = Integer.parseInt(attrs.getValue("number"));
                current.symbolId = attrs.getValue("id");
            }
        }
    }

    /**
     * SAX handler for the sunrise XML: the rise and set attributes of the sun element.
     */
    private static final class SunHandler extends DefaultHandler {
        String rise = null;
        String set = null;

        @Override
        public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
            if (localName.equalsIgnoreCase("sun")) {
                // If several sun elements appear, the last one's attributes are kept. A missing
                // attribute gives null, which getSunData checks for.
                rise = attrs.getValue("rise");
                set = attrs.getValue("set");
            }
        }
    }
}
