/*
 * Builds Weather Underground-style JSON from the data file's places. answer sends /aq to the name
 * search and any other path to the feature list, then appends one block per requested feature for
 * the place nearest to the query's coordinates. Each block derives its values from that place's
 * current conditions and day data at the current clock time.
 */
package com.zalrotra.stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for Weather Underground's (legacy) API, JSON:
 * - host api.wunderground.com, path /api/KEY/FEATURE/.../q/LAT,LON.json: the features conditions
 *   (current_observation), forecast10day or forecast (forecast.simpleforecast.forecastday, today
 *   first), hourly (hourly_forecast, 36 hours from the next full hour) and astronomy (moon_phase and
 *   sun_phase, local hour and minute), for the place nearest to LAT,LON;
 * - host autocomplete.wunderground.com, path /aq?query=NAME: the AutoComplete RESULTS, one city per
 *   place whose name matches.
 * Values are computed from the place's current conditions and day data: metric values in km/h,
 * mm and hPa, local times in the place's zone, icons such as "partlycloudy" ("nt_" at night).
 * The key is ignored.
 */
public final class WunService implements WebService {

    private static final long HOUR = 3600000L;

    @Override
    public boolean serves(String host) {
        return host.equals("api.wunderground.com") || host.equals("autocomplete.wunderground.com");
    }

    @Override
    public String answer(String path, Map<String, String> query, Places places) {
        if (path.equals("/aq")) {
            return autocomplete(query.get("query"), places);
        }
        // /api/KEY/feature/feature/.../q/LAT,LON.json
        String[] segments = path.split("/");
        int q = -1;
        for (int i = 3; i < segments.length; i++) {
            if (segments[i].equals("q")) {
                q = i;
                break;
            }
        }
        if (segments.length < 4 || !segments[1].equals("api") || q < 0 || q != segments.length - 2
                || !segments[q + 1].endsWith(".json")) {
            return null;
        }
        String[] location = segments[q + 1].substring(0, segments[q + 1].length() - 5).split(",");
        if (location.length != 2) {
            return null;
        }
        Places.Place p = places.nearest(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
        if (p == null) {
            return null;
        }

        List<String> features = new ArrayList<String>();
        for (int i = 3; i < q; i++) {
            // settings such as "lang:EN" are not features
            if (segments[i].indexOf(':') < 0) {
                features.add(segments[i]);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\n\"response\": {\"version\": \"0.1\", \"termsofService\": \"http://www.wunderground.com/weather/api/d/terms.html\", \"features\": {");
        for (int i = 0; i < features.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(str(features.get(i))).append(": 1");
        }
        sb.append("}}");
        if (features.contains("conditions")) {
            sb.append(",\n\"current_observation\": ");
            conditions(sb, p);
        }
        if (features.contains("forecast10day")) {
            sb.append(",\n\"forecast\": ");
            forecast(sb, p, 10);
        } else if (features.contains("forecast")) {
            sb.append(",\n\"forecast\": ");
            forecast(sb, p, 4);
        }
        if (features.contains("hourly")) {
            sb.append(",\n\"hourly_forecast\": ");
            hourly(sb, p);
        }
        if (features.contains("astronomy")) {
            astronomy(sb, p);
        }
        sb.append("\n}\n");
        return sb.toString();
    }

    private static String autocomplete(String name, Places places) {
        if (name == null) {
            return null;
        }
        List<Places.Place> found = places.byName(name);
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("{ \"RESULTS\": [");
        for (int i = 0; i < found.size(); i++) {
            Places.Place p = found.get(i);
            TimeZone zone = TimeZone.getTimeZone(p.timeZone);
            String zmw = zmw(p);
            sb.append(i > 0 ? "," : "").append("\n{ ");
            sb.append("\"name\": ").append(str(p.name + ", " + ("US".equals(p.countryCode) ? p.state : p.country))).append(", ");
            sb.append("\"type\": \"city\", ");
            sb.append("\"c\": ").append(str(p.countryCode)).append(", ");
            sb.append("\"zmw\": ").append(str(zmw)).append(", ");
            sb.append("\"tz\": ").append(str(p.timeZone)).append(", ");
            sb.append("\"tzs\": ").append(str(zone.getDisplayName(zone.inDaylightTime(new Date(now)), TimeZone.SHORT, Locale.US))).append(", ");
            sb.append("\"l\": ").append(str("/q/zmw:" + zmw)).append(", ");
            sb.append("\"ll\": ").append(str(coord(p.lat) + " " + coord(p.lon))).append(", ");
            sb.append("\"lat\": ").append(str(coord(p.lat))).append(", ");
            sb.append("\"lon\": ").append(str(coord(p.lon))).append(" }");
        }
        sb.append("\n] }\n");
        return sb.toString();
    }

    private static void conditions(StringBuilder sb, Places.Place p) {
        long now = System.currentTimeMillis();
        long observed = now - now % (10 * 60000L);
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        Places.Day today = p.days.get(0);
        double kph = p.windMps * 3.6;

        sb.append("{\n");
        sb.append("  \"display_location\": {\"full\": ").append(str(p.name + ", " + ("US".equals(p.countryCode) ? p.stateCode : p.country)))
                .append(", \"city\": ").append(str(p.name)).append(", \"state\": ").append(str(p.stateCode))
                .append(", \"state_name\": ").append(str(p.state)).append(", \"country\": ").append(str(p.countryCode))
                .append(", \"country_iso3166\": ").append(str(p.countryCode)).append(", \"latitude\": ").append(str(coord(p.lat)))
                .append(", \"longitude\": ").append(str(coord(p.lon))).append("},\n");
        sb.append("  \"station_id\": ").append(str("I" + p.countryCode + Math.abs(p.name.hashCode() % 1000))).append(",\n");
        sb.append("  \"observation_epoch\": ").append(str("" + observed / 1000)).append(",\n");
        sb.append("  \"local_epoch\": ").append(str("" + now / 1000)).append(",\n");
        sb.append("  \"local_tz_short\": ").append(str(zone.getDisplayName(zone.inDaylightTime(new Date(now)), TimeZone.SHORT, Locale.US))).append(",\n");
        sb.append("  \"local_tz_long\": ").append(str(p.timeZone)).append(",\n");
        sb.append("  \"local_tz_offset\": ").append(str(offset(zone, now))).append(",\n");
        sb.append("  \"weather\": ").append(str(title(p.text))).append(",\n");
        sb.append("  \"temperature_string\": ").append(str(OwmService.num(p.temp * 1.8 + 32) + " F (" + OwmService.num(p.temp) + " C)")).append(",\n");
        sb.append("  \"temp_f\": ").append(OwmService.num(p.temp * 1.8 + 32)).append(",\n");
        sb.append("  \"temp_c\": ").append(OwmService.num(p.temp)).append(",\n");
        sb.append("  \"relative_humidity\": ").append(str(p.humidity + "%")).append(",\n");
        sb.append("  \"wind_dir\": ").append(str(OwmService.windCode(p.windDeg))).append(",\n");
        sb.append("  \"wind_degrees\": ").append(p.windDeg).append(",\n");
        sb.append("  \"wind_mph\": ").append(OwmService.num(kph / 1.609344)).append(",\n");
        sb.append("  \"wind_kph\": ").append(OwmService.num(kph)).append(",\n");
        sb.append("  \"pressure_mb\": ").append(str("" + p.pressure)).append(",\n");
        sb.append("  \"pressure_in\": ").append(str(OwmService.num(p.pressure * 0.02953))).append(",\n");
        sb.append("  \"dewpoint_c\": ").append(Math.round(p.temp - (100 - p.humidity) / 5.0)).append(",\n");
        // feelslike_c is always the air temperature in this stub, whereas the real service adjusts
        // it for wind chill or heat index.
        sb.append("  \"feelslike_c\": ").append(str(OwmService.num(p.temp))).append(",\n");
        sb.append("  \"precip_today_metric\": ").append(str(" " + Math.round(ForecaService.precipitates(p.code) ? today.rain / 2 : 0))).append(",\n");
        String icon = icon(p.code, ForecaService.isDay(p, now));
        sb.append("  \"icon\": ").append(str(icon)).append(",\n");
        sb.append("  \"icon_url\": ").append(str("http://icons.wxug.com/i/c/k/" + icon + ".gif")).append("\n");
        sb.append("}");
    }

    private static void forecast(StringBuilder sb, Places.Place p, int count) {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        SimpleDateFormat time = new SimpleDateFormat("h:mm a z", Locale.US);
        time.setTimeZone(zone);
        double kph = p.windMps * 3.6;

        // txt_forecast always carries an empty forecastday list here; the real feature fills it
        // with text forecast periods.
        sb.append("{\n  \"txt_forecast\": {\"date\": ").append(str(time.format(new Date(now)))).append(", \"forecastday\": []},\n");
        sb.append("  \"simpleforecast\": {\"forecastday\": [");
        for (int i = 0; i < count && i < p.days.size(); i++) {
            Places.Day d = p.days.get(i);
            // 7 PM local time of the day, as the service dates each day
            Calendar c = Calendar.getInstance(zone, Locale.US);
            c.add(Calendar.DAY_OF_MONTH, i);
            c.set(Calendar.HOUR_OF_DAY, 19);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            double rain = ForecaService.precipitates(d.code) ? d.rain : 0;
            String icon = icon(d.code, true);

            sb.append(i > 0 ? "," : "").append("\n    {\"date\": {");
            sb.append("\"epoch\": ").append(str("" + c.getTimeInMillis() / 1000)).append(", ");
            sb.append("\"day\": ").append(c.get(Calendar.DAY_OF_MONTH)).append(", ");
            sb.append("\"month\": ").append(c.get(Calendar.MONTH) + 1).append(", ");
            sb.append("\"year\": ").append(c.get(Calendar.YEAR)).append(", ");
            sb.append("\"yday\": ").append(c.get(Calendar.DAY_OF_YEAR) - 1).append(", ");
            sb.append("\"hour\": 19, \"min\": \"00\", ");
            sb.append("\"weekday_short\": ").append(str(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US))).append(", ");
            sb.append("\"weekday\": ").append(str(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US))).append(", ");
            sb.append("\"tz_short\": ").append(str(zone.getDisplayName(zone.inDaylightTime(c.getTime()), TimeZone.SHORT, Locale.US))).append(", ");
            sb.append("\"tz_long\": ").append(str(p.timeZone)).append("},\n");
            sb.append("     \"period\": ").append(i + 1).append(", ");
            sb.append("\"high\": {\"fahrenheit\": ").append(str("" + Math.round(d.max * 1.8 + 32))).append(", \"celsius\": ")
                    .append(str("" + Math.round(d.max))).append("}, ");
            sb.append("\"low\": {\"fahrenheit\": ").append(str("" + Math.round(d.min * 1.8 + 32))).append(", \"celsius\": ")
                    .append(str("" + Math.round(d.min))).append("},\n");
            sb.append("     \"conditions\": ").append(str(title(d.text))).append(", ");
            sb.append("\"icon\": ").append(str(icon)).append(", ");
            sb.append("\"icon_url\": ").append(str("http://icons.wxug.com/i/c/k/" + icon + ".gif")).append(", ");
            // pop is only ever 80 or 0 here, chosen by whether the day has any rain, rather than a
            // varying probability.
            sb.append("\"pop\": ").append(d.rain > 0 ? 80 : 0).append(",\n");
            sb.append("     \"qpf_allday\": {\"in\": ").append(OwmService.num(rain / 25.4)).append(", \"mm\": ").append(OwmService.num(rain)).append("}, ");
            // Wind and humidity repeat the current conditions for every forecast day instead of
            // varying per day as a real forecast does.
            sb.append("\"avewind\": {\"mph\": ").append(Math.round(kph / 1.609344)).append(", \"kph\": ").append(Math.round(kph))
                    .append(", \"dir\": ").append(str(OwmService.windCode(p.windDeg))).append(", \"degrees\": ").append(p.windDeg).append("}, ");
            sb.append("\"avehumidity\": ").append(p.humidity).append(", ");
            sb.append("\"maxhumidity\": ").append(Math.min(100, p.humidity + 10)).append(", ");
            sb.append("\"minhumidity\": ").append(Math.max(0, p.humidity - 15)).append("}");
        }
        sb.append("\n  ]}\n}");
    }

    /**
     * 36 hours from the next full hour. Each takes the day data of its local date; the temperature
     * follows the day's min and max over local solar time, the day's precipitation spread evenly.
     */
    private static void hourly(StringBuilder sb, Places.Place p) {
        long now = System.currentTimeMillis();
        long first = now - now % HOUR + HOUR;
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        long kph = Math.round(p.windMps * 3.6);

        sb.append("[");
        for (int i = 0; i < 36; i++) {
            long at = first + i * HOUR;
            Places.Day d = ForecaService.dayAt(p, at, now);
            double t = OwmService.temperatureAt(d, OwmService.solarHour(p, at));
            Calendar c = Calendar.getInstance(zone, Locale.US);
            c.setTimeInMillis(at);
            double rain = ForecaService.precipitates(d.code) ? d.rain / 24 : 0;
            String icon = icon(d.code, ForecaService.isDay(p, at));

            sb.append(i > 0 ? "," : "").append("\n  {\"FCTTIME\": {");
            sb.append("\"hour\": ").append(str("" + c.get(Calendar.HOUR_OF_DAY))).append(", ");
            sb.append("\"hour_padded\": ").append(str(String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY)))).append(", ");
            sb.append("\"min\": \"00\", ");
            sb.append("\"year\": ").append(str("" + c.get(Calendar.YEAR))).append(", ");
            sb.append("\"mon\": ").append(str("" + (c.get(Calendar.MONTH) + 1))).append(", ");
            sb.append("\"mday\": ").append(str("" + c.get(Calendar.DAY_OF_MONTH))).append(", ");
            sb.append("\"yday\": ").append(str("" + (c.get(Calendar.DAY_OF_YEAR) - 1))).append(", ");
            sb.append("\"epoch\": ").append(str("" + at / 1000)).append(", ");
            sb.append("\"weekday_name_abbrev\": ").append(str(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US))).append("},\n");
            sb.append("   \"temp\": {\"english\": ").append(str("" + Math.round(t * 1.8 + 32))).append(", \"metric\": ")
                    .append(str("" + Math.round(t))).append("}, ");
            sb.append("\"dewpoint\": {\"english\": ").append(str("" + Math.round((t - (100 - p.humidity) / 5.0) * 1.8 + 32)))
                    .append(", \"metric\": ").append(str("" + Math.round(t - (100 - p.humidity) / 5.0))).append("},\n");
            sb.append("   \"condition\": ").append(str(title(d.text))).append(", ");
            sb.append("\"icon\": ").append(str(icon)).append(", ");
            sb.append("\"icon_url\": ").append(str("http://icons.wxug.com/i/c/k/" + icon + ".gif")).append(", ");
            sb.append("\"fctcode\": ").append(str("" + fctcode(d.code))).append(", ");
            sb.append("\"wspd\": {\"english\": ").append(str("" + Math.round(kph / 1.609344))).append(", \"metric\": ")
                    .append(str("" + kph)).append("}, ");
            sb.append("\"wdir\": {\"dir\": ").append(str(OwmService.windCode(p.windDeg))).append(", \"degrees\": ").append(str("" + p.windDeg)).append("}, ");
            sb.append("\"humidity\": ").append(str("" + p.humidity)).append(", ");
            sb.append("\"qpf\": {\"english\": ").append(str(OwmService.num(rain / 25.4))).append(", \"metric\": ")
                    .append(str(OwmService.num(rain))).append("}, ");
            sb.append("\"pop\": ").append(str(d.rain > 0 ? "60" : "0")).append(", ");
            sb.append("\"mslp\": {\"english\": ").append(str(OwmService.num(p.pressure * 0.02953))).append(", \"metric\": ")
                    .append(str("" + p.pressure)).append("}}");
        }
        sb.append("\n]");
    }

    private static void astronomy(StringBuilder sb, Places.Place p) {
        long now = System.currentTimeMillis();
        long[] sun = OwmService.sun(p, 0);
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        // percentIlluminated and ageOfMoon are fixed at 50 and 7 on every date, unlike the real
        // moon phase, which changes from day to day.
        sb.append(",\n\"moon_phase\": {\"percentIlluminated\": \"50\", \"ageOfMoon\": \"7\", \"current_time\": ");
        hourMinute(sb, zone, now);
        sb.append(", \"sunrise\": ");
        hourMinute(sb, zone, sun[0]);
        sb.append(", \"sunset\": ");
        hourMinute(sb, zone, sun[1]);
        sb.append("},\n\"sun_phase\": {\"sunrise\": ");
        hourMinute(sb, zone, sun[0]);
        sb.append(", \"sunset\": ");
        hourMinute(sb, zone, sun[1]);
        sb.append("}");
    }

    private static void hourMinute(StringBuilder sb, TimeZone zone, long millis) {
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(millis);
        sb.append("{\"hour\": ").append(str("" + c.get(Calendar.HOUR_OF_DAY))).append(", \"minute\": ")
                .append(str(String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)))).append("}");
    }

    /** Weather Underground's icon name for an OpenWeatherMap condition code; "nt_" at night. */
    static String icon(int code, boolean day) {
        String icon;
        if (code == 210) {
            icon = "chancetstorms";
        } else if (code >= 200 && code < 300) {
            icon = "tstorms";
        } else if (code == 511 || (code >= 611 && code <= 616)) {
            icon = "sleet";
        } else if (code >= 300 && code < 600) {
            icon = "rain";
        } else if (code >= 600 && code < 700) {
            icon = "snow";
        } else if (code == 701 || code == 741) {
            icon = "fog";
        } else if (code >= 700 && code < 800) {
            icon = "hazy";
        } else if (code == 800) {
            icon = "clear";
        } else if (code == 801) {
            icon = "mostlysunny";
        } else if (code == 802) {
            icon = "partlycloudy";
        } else if (code == 803) {
            icon = "mostlycloudy";
        } else {
            icon = "cloudy";
        }
        return (day ? "" : "nt_") + icon;
    }

    /** The hourly forecast's numeric condition code. */
    private static int fctcode(int code) {
        if (code >= 200 && code < 300) {
            return 15;
        } else if (code >= 300 && code < 600) {
            return code == 511 ? 18 : 13;
        } else if (code >= 600 && code < 700) {
            return 21;
        } else if (code >= 700 && code < 800) {
            return 6;
        } else if (code == 800) {
            return 1;
        } else if (code <= 802) {
            return 2;
        } else if (code == 803) {
            return 3;
        }
        return 4;
    }

    /** "-0500" */
    private static String offset(TimeZone zone, long millis) {
        int minutes = zone.getOffset(millis) / 60000;
        return (minutes < 0 ? "-" : "+") + String.format(Locale.US, "%02d%02d", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** A stable zmw ("zip.magic.wmo") code for the place. */
    private static String zmw(Places.Place p) {
        int n = Math.abs((p.name + p.countryCode).hashCode() % 100000);
        if ("US".equals(p.countryCode)) {
            return String.format(Locale.US, "%05d.1.99999", n);
        }
        return String.format(Locale.US, "00000.1.%05d", n);
    }

    /** "broken clouds" gives "Broken Clouds". */
    private static String title(String text) {
        StringBuilder sb = new StringBuilder();
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() == 0) {
                continue;
            }
            sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
        }
        return sb.toString();
    }

    private static String coord(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    private static String str(String s) {
        return ForecaService.str(s);
    }
}
