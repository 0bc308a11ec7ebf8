package com.zalrotra.stubs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the OpenWeatherMap API (host pro.openweathermap.org, XML mode, metric units):
 * data/2.5/weather (current conditions of the place nearest to lat/lon), data/2.5/forecast/daily
 * (one time element per day of the place, today first), data/2.5/forecast (3-hourly periods from
 * the place's day data) and data/2.5/find (cities whose name matches q). Elements come in the order
 * of the real service, which the app's SAX handlers rely on. Times are UTC.
 */
public final class OwmService implements WebService {

    private static final String[] WIND_CODES = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final String[] WIND_NAMES = {"North", "North-northeast", "NorthEast", "East-northeast",
            "East", "East-southeast", "SouthEast", "South-southeast", "South", "South-southwest", "SouthWest",
            "West-southwest", "West", "West-northwest", "NorthWest", "North-northwest"};
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Override
    public boolean serves(String host) {
        return host.equals("pro.openweathermap.org");
    }

    @Override
    public String answer(String path, Map<String, String> query, Places places) {
        // Any appid in the query is ignored, so no key is ever checked, where the real service
        // refuses requests without a valid key; a place that can't be found returns null and so
        // becomes a 404 with no body, not the real service's error message.
        if (path.equals("/data/2.5/find")) {
            return find(query, places);
        }
        Places.Place p = place(query, places);
        if (p == null) {
            return null;
        }
        if (path.equals("/data/2.5/weather")) {
            return current(p);
        } else if (path.equals("/data/2.5/forecast/daily")) {
            // Without cnt the daily answer lists every day the data file gives the place, and a
            // larger cnt is cut to that count; the real service uses its own default and its own
            // upper limit.
            return daily(p, count(query, p.days.size()));
        } else if (path.equals("/data/2.5/forecast")) {
            // Without cnt only 8 periods, one day's worth, come back, where the real 5-day
            // forecast sends 40 by default.
            return hourly(p, count(query, 8));
        }
        return null;
    }

    /** The place nearest to lat/lon, or else the first whose name matches q. */
    private static Places.Place place(Map<String, String> query, Places places) {
        if (query.containsKey("lat") && query.containsKey("lon")) {
            return places.nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        }
        if (query.containsKey("q")) {
            List<Places.Place> found = places.byName(query.get("q"));
            return found.isEmpty() ? null : found.get(0);
        }
        return null;
    }

    private static int count(Map<String, String> query, int count) {
        if (query.containsKey("cnt")) {
            return Integer.parseInt(query.get("cnt"));
        }
        return count;
    }

    private static String current(Places.Place p) {
        long now = System.currentTimeMillis();
        long[] sun = sun(p, 0);
        Places.Day today = p.days.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>\n");
        city(sb, "  ", p);
        conditions(sb, "  ", p);
        sb.append("  <visibility value=\"10000\"/>\n");
        if (precipitationType(p.code) != null && today.rain > 0) {
            sb.append("  <precipitation value=\"").append(num(today.rain / 24)).append("\" mode=\"")
                    .append(precipitationType(p.code)).append("\" unit=\"1h\"/>\n");
        } else {
            sb.append("  <precipitation mode=\"no\"/>\n");
        }
        sb.append("  <weather number=\"").append(p.code).append("\" value=\"").append(esc(p.text))
                .append("\" icon=\"").append(icon(p.code, now >= sun[0] && now < sun[1])).append("\"/>\n");
        sb.append("  <lastupdate value=\"").append(utc(now - now % (10 * 60000L))).append("\"/>\n");
        sb.append("</current>\n");
        return sb.toString();
    }

    private static String daily(Places.Place p, int count) {
        StringBuilder sb = new StringBuilder();
        head(sb, p);
        sb.append("  <forecast>\n");
        for (int i = 0; i < count && i < p.days.size(); i++) {
            Places.Day d = p.days.get(i);
            long[] sun = sun(p, i);
            Calendar local = Calendar.getInstance(TimeZone.getTimeZone(p.timeZone));
            local.add(Calendar.DAY_OF_MONTH, i);
            sb.append("    <time day=\"").append(String.format(Locale.US, "%04d-%02d-%02d", local.get(Calendar.YEAR),
                    local.get(Calendar.MONTH) + 1, local.get(Calendar.DAY_OF_MONTH))).append("\">\n");
            sb.append("      <sun rise=\"").append(utc(sun[0])).append("\" set=\"").append(utc(sun[1])).append("\"/>\n");
            sb.append("      <symbol number=\"").append(d.code).append("\" name=\"").append(esc(d.text))
                    .append("\" var=\"").append(icon(d.code, true)).append("\"/>\n");
            precipitation(sb, d, d.rain);
            wind(sb, p);
            sb.append("      <temperature day=\"").append(num(temperatureAt(d, 13))).append("\" min=\"").append(num(d.min))
                    .append("\" max=\"").append(num(d.max)).append("\" night=\"").append(num(temperatureAt(d, 1)))
                    .append("\" eve=\"").append(num(temperatureAt(d, 19))).append("\" morn=\"").append(num(temperatureAt(d, 7)))
                    .append("\" unit=\"celsius\"/>\n");
            // Pressure and humidity here, and the wind written just above, repeat the place's
            // current values on every day, where the real forecast gives each day its own.
            sb.append("      <pressure unit=\"hPa\" value=\"").append(p.pressure).append("\"/>\n");
            sb.append("      <humidity value=\"").append(p.humidity).append("\" unit=\"%\"/>\n");
            sb.append("      <clouds value=\"").append(cloudName(d.code)).append("\" all=\"").append(cloudCover(d.code))
                    .append("\" unit=\"%\"/>\n");
            sb.append("    </time>\n");
        }
        sb.append("  </forecast>\n</weatherdata>\n");
        return sb.toString();
    }

    /**
     * 3-hourly periods from the current 3-hour slot (UTC). Each takes the day data of its local
     * date; the temperature follows the day's min and max over local solar time.
     */
    private static String hourly(Places.Place p, int count) {
        long now = System.currentTimeMillis();
        long first = now - now % (3 * HOUR);
        StringBuilder sb = new StringBuilder();
        head(sb, p);
        sb.append("  <forecast>\n");
        for (int i = 0; i < count; i++) {
            long from = first + i * 3 * HOUR;
            int dayIndex = Math.max(0, Math.min(localDay(p, from) - localDay(p, now), p.days.size() - 1));
            Places.Day d = p.days.get(dayIndex);
            double t = temperatureAt(d, solarHour(p, from + HOUR + HOUR / 2));
            sb.append("    <time from=\"").append(utc(from)).append("\" to=\"").append(utc(from + 3 * HOUR)).append("\">\n");
            sb.append("      <symbol number=\"").append(d.code).append("\" name=\"").append(esc(d.text))
                    .append("\" var=\"").append(icon(d.code, isDay(p, from + HOUR + HOUR / 2))).append("\"/>\n");
            // Every period of a local date gets the same symbol and an eighth of that day's rain,
            // so periods differ only in temperature and day/night icon, unlike the real forecast.
            precipitation(sb, d, d.rain / 8);
            wind(sb, p);
            sb.append("      <temperature unit=\"celsius\" value=\"").append(num(t)).append("\" min=\"").append(num(t))
                    .append("\" max=\"").append(num(t)).append("\"/>\n");
            sb.append("      <pressure unit=\"hPa\" value=\"").append(p.pressure).append("\"/>\n");
            sb.append("      <humidity value=\"").append(p.humidity).append("\" unit=\"%\"/>\n");
            sb.append("      <clouds value=\"").append(cloudName(d.code)).append("\" all=\"").append(cloudCover(d.code))
                    .append("\" unit=\"%\"/>\n");
            sb.append("    </time>\n");
        }
        sb.append("  </forecast>\n</weatherdata>\n");
        return sb.toString();
    }

    private static String find(Map<String, String> query, Places places) {
        String q = query.get("q");
        if (q == null) {
            return null;
        }
        List<Places.Place> found = places.byName(q);
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cities>\n");
        // calctime is always 0.0042 and mode is always like: the real find endpoint's type
        // parameter is never read, and a city matches only by name prefix through Places.byName.
        sb.append("  <calctime>0.0042</calctime>\n");
        sb.append("  <count>").append(found.size()).append("</count>\n");
        sb.append("  <mode>like</mode>\n");
        sb.append("  <list>\n");
        for (Places.Place p : found) {
            long[] sun = sun(p, 0);
            sb.append("    <item>\n");
            city(sb, "      ", p);
            conditions(sb, "      ", p);
            // Precipitation is written as none for every found city, even one whose condition code
            // means rain or snow, whereas the current answer does report it.
            sb.append("      <precipitation mode=\"no\"/>\n");
            sb.append("      <weather number=\"").append(p.code).append("\" value=\"").append(esc(p.text))
                    .append("\" icon=\"").append(icon(p.code, now >= sun[0] && now < sun[1])).append("\"/>\n");
            sb.append("      <lastupdate value=\"").append(utc(now - now % (10 * 60000L))).append("\"/>\n");
            sb.append("    </item>\n");
        }
        sb.append("  </list>\n</cities>\n");
        return sb.toString();
    }

    /** The city element of the current and find answers: coord, country, zone offset, sun. */
    private static void city(StringBuilder sb, String indent, Places.Place p) {
        long[] sun = sun(p, 0);
        sb.append(indent).append("<city id=\"").append(cityId(p)).append("\" name=\"").append(esc(p.name)).append("\">\n");
        sb.append(indent).append("  <coord lon=\"").append(coord(p.lon)).append("\" lat=\"").append(coord(p.lat)).append("\"/>\n");
        sb.append(indent).append("  <country>").append(esc(p.countryCode)).append("</country>\n");
        sb.append(indent).append("  <timezone>").append(offsetSeconds(p)).append("</timezone>\n");
        sb.append(indent).append("  <sun rise=\"").append(utc(sun[0])).append("\" set=\"").append(utc(sun[1])).append("\"/>\n");
        sb.append(indent).append("</city>\n");
    }

    /** Temperature, humidity, pressure, wind and clouds of the current and find answers. */
    private static void conditions(StringBuilder sb, String indent, Places.Place p) {
        // min and max here are today's forecast low and high from the data file, whereas the real
        // current answer uses them for the spread of temperatures measured across the city at that
        // moment.
        sb.append(indent).append("<temperature value=\"").append(num(p.temp)).append("\" min=\"").append(num(p.days.get(0).min))
                .append("\" max=\"").append(num(p.days.get(0).max)).append("\" unit=\"metric\"/>\n");
        sb.append(indent).append("<humidity value=\"").append(p.humidity).append("\" unit=\"%\"/>\n");
        sb.append(indent).append("<pressure value=\"").append(p.pressure).append("\" unit=\"hPa\"/>\n");
        sb.append(indent).append("<wind>\n");
        sb.append(indent).append("  <speed value=\"").append(num(p.windMps)).append("\" unit=\"m/s\"/>\n");
        sb.append(indent).append("  <direction value=\"").append(p.windDeg).append("\" code=\"").append(windCode(p.windDeg))
                .append("\" name=\"").append(windName(p.windDeg)).append("\"/>\n");
        sb.append(indent).append("</wind>\n");
        sb.append(indent).append("<clouds value=\"").append(cloudCover(p.code)).append("\" name=\"").append(cloudName(p.code)).append("\"/>\n");
    }

    /** Opening of the daily and 3-hourly answers, up to the forecast element. */
    private static void head(StringBuilder sb, Places.Place p) {
        long[] sun = sun(p, 0);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>\n");
        sb.append("  <location>\n");
        sb.append("    <name>").append(esc(p.name)).append("</name>\n");
        sb.append("    <type></type>\n");
        sb.append("    <country>").append(esc(p.countryCode)).append("</country>\n");
        sb.append("    <timezone>").append(offsetSeconds(p)).append("</timezone>\n");
        sb.append("    <location altitude=\"0\" latitude=\"").append(coord(p.lat)).append("\" longitude=\"").append(coord(p.lon))
                .append("\" geobase=\"geonames\" geobaseid=\"").append(cityId(p)).append("\"/>\n");
        sb.append("  </location>\n");
        sb.append("  <credit></credit>\n");
        sb.append("  <meta>\n    <lastupdate></lastupdate>\n    <calctime>0.0021</calctime>\n    <nextupdate></nextupdate>\n  </meta>\n");
        sb.append("  <sun rise=\"").append(utc(sun[0])).append("\" set=\"").append(utc(sun[1])).append("\"/>\n");
    }

    private static void precipitation(StringBuilder sb, Places.Day d, double value) {
        String type = precipitationType(d.code);
        if (type != null && value > 0) {
            sb.append("      <precipitation value=\"").append(num(value)).append("\" type=\"").append(type).append("\"/>\n");
        } else {
            sb.append("      <precipitation/>\n");
        }
    }

    private static void wind(StringBuilder sb, Places.Place p) {
        sb.append("      <windDirection deg=\"").append(p.windDeg).append("\" code=\"").append(windCode(p.windDeg))
                .append("\" name=\"").append(windName(p.windDeg)).append("\"/>\n");
        sb.append("      <windSpeed mps=\"").append(num(p.windMps)).append("\" unit=\"m/s\"/>\n");
    }

    /**
     * Sunrise and sunset (UTC milliseconds) on the place's local date today + dayOffset: solar noon
     * at 12:00 local solar time (from the longitude), day length from the latitude and the season.
     */
    static long[] sun(Places.Place p, int dayOffset) {
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(p.timeZone));
        local.add(Calendar.DAY_OF_MONTH, dayOffset);
        Calendar utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcDay.clear();
        utcDay.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));

        double declination = -23.44 * Math.cos(2 * Math.PI * (local.get(Calendar.DAY_OF_YEAR) + 10) / 365.0);
        double cosHourAngle = -Math.tan(Math.toRadians(p.lat)) * Math.tan(Math.toRadians(declination));
        cosHourAngle = Math.max(-0.99, Math.min(0.99, cosHourAngle));
        double halfDay = Math.toDegrees(Math.acos(cosHourAngle)) / 15.0;
        double noon = 12.0 - p.lon / 15.0;
        long midnight = utcDay.getTimeInMillis();
        return new long[]{midnight + (long) ((noon - halfDay) * HOUR), midnight + (long) ((noon + halfDay) * HOUR)};
    }

    private static boolean isDay(Places.Place p, long millis) {
        long[] sun = sun(p, 0);
        double halfDay = (sun[1] - sun[0]) / 2.0 / HOUR;
        double h = solarHour(p, millis);
        return h >= 12 - halfDay && h < 12 + halfDay;
    }

    /** Local solar time of day (hours) at the place's longitude. */
    static double solarHour(Places.Place p, long millis) {
        double h = (millis % DAY) / (double) HOUR + p.lon / 15.0;
        return ((h % 24) + 24) % 24;
    }

    /** The day's temperature at a solar hour: lowest at 03:00, highest at 15:00. */
    static double temperatureAt(Places.Day d, double solarHour) {
        return d.min + (d.max - d.min) * (1 - Math.cos(2 * Math.PI * (solarHour - 3) / 24)) / 2;
    }

    /** Days since the epoch of the place's local date at millis. */
    private static int localDay(Places.Place p, long millis) {
        return (int) ((millis + TimeZone.getTimeZone(p.timeZone).getOffset(millis)) / DAY);
    }

    private static int offsetSeconds(Places.Place p) {
        return TimeZone.getTimeZone(p.timeZone).getOffset(System.currentTimeMillis()) / 1000;
    }

    static int cityId(Places.Place p) {
        return 1000000 + Math.abs((p.name + p.countryCode).hashCode() % 8000000);
    }

    private static String precipitationType(int code) {
        if (code >= 600 && code < 700) {
            return "snow";
        } else if (code >= 200 && code < 600) {
            return "rain";
        }
        return null;
    }

    private static String icon(int code, boolean day) {
        String base;
        if (code >= 200 && code < 300) {
            base = "11";
        } else if (code >= 300 && code < 400) {
            base = "09";
        } else if (code >= 500 && code <= 504) {
            base = "10";
        } else if (code == 511 || (code >= 600 && code < 700)) {
            base = "13";
        } else if (code >= 500 && code < 600) {
            base = "09";
        } else if (code >= 700 && code < 800) {
            base = "50";
        } else if (code == 800) {
            base = "01";
        } else if (code == 801) {
            base = "02";
        } else if (code == 802) {
            base = "03";
        } else {
            base = "04";
        }
        return base + (day ? "d" : "n");
    }

    private static int cloudCover(int code) {
        switch (code) {
            case 800:
                return 0;
            case 801:
                return 20;
            case 802:
                return 40;
            case 803:
                return 75;
            default:
                return 90;
        }
    }

    private static String cloudName(int code) {
        switch (code) {
            case 800:
                return "clear sky";
            case 801:
                return "few clouds";
            case 802:
                return "scattered clouds";
            case 803:
                return "broken clouds";
            default:
                return "overcast clouds";
        }
    }

    static String windCode(int deg) {
        return WIND_CODES[(int) Math.round(deg / 22.5) % 16];
    }

    private static String windName(int deg) {
        return WIND_NAMES[(int) Math.round(deg / 22.5) % 16];
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String num(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    private static String coord(double value) {
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
