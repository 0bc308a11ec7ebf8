/*
 * Routes each path to a current, daily or period builder, and each writes the JSON by hand from
 * the nearest place's data. Values that Foreca would forecast are instead derived from that
 * place's fixed conditions.
 */
package com.zalrotra.stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Foreca Weather API (host pfa.foreca.com, JSON): api/v1/current/LOCATION (the
 * current conditions), api/v1/forecast/daily/LOCATION (one entry per day, today first, with the
 * fields of dataset=full the app reads: sunrise and sunset as local "HH:mm:ss") and
 * api/v1/forecast/3hourly/LOCATION or hourly/LOCATION (periods from the current slot), LOCATION
 * being "lon,lat". Everything is computed from the place nearest to the coordinates: its current
 * conditions, and its day data for the days and periods. Times are the place's local time with
 * its offset, e.g. "2014-04-22T15:00+02:00"; weather symbols follow Foreca's "d000".."n432" codes;
 * temperatures are in Celsius, wind speeds in m/s (windunit=KMH gives km/h). The token is ignored.
 */
public final class ForecaService implements WebService {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final String PREFIX = "/api/v1/";

    @Override
    public boolean serves(String host) {
        return host.equals("pfa.foreca.com");
    }

    @Override
    public String answer(String path, Map<String, String> query, Places places) {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        String endpoint = path.substring(PREFIX.length(), path.lastIndexOf('/'));
        String[] location = path.substring(path.lastIndexOf('/') + 1).split(",");
        if (location.length != 2) {
            return null;
        }
        Places.Place p = places.nearest(Double.parseDouble(location[1]), Double.parseDouble(location[0]));
        if (p == null) {
            return null;
        }
        // Any windunit other than KMH leaves m/s, whereas Foreca also converts to other units such
        // as MPH.
        double windFactor = "KMH".equalsIgnoreCase(query.get("windunit")) ? 3.6 : 1;

        if (endpoint.equals("current")) {
            return current(p, windFactor);
        } else if (endpoint.equals("forecast/daily")) {
            return daily(p, periods(query, 7), windFactor);
        } else if (endpoint.equals("forecast/3hourly")) {
            return periods(p, periods(query, 8), 3, windFactor);
        } else if (endpoint.equals("forecast/hourly")) {
            return periods(p, periods(query, 24), 1, windFactor);
        }
        return null;
    }

    private static int periods(Map<String, String> query, int count) {
        if (query.containsKey("periods")) {
            return Integer.parseInt(query.get("periods"));
        }
        return count;
    }

    private static String current(Places.Place p, double windFactor) {
        long now = System.currentTimeMillis();
        Places.Day today = p.days.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("{\"current\": {");
        sb.append("\"time\": ").append(str(localTime(p, now - now % (10 * 60000L)))).append(", ");
        sb.append("\"symbol\": ").append(str(symbol(p.code, isDay(p, now)))).append(", ");
        sb.append("\"symbolPhrase\": ").append(str(p.text)).append(", ");
        sb.append("\"temperature\": ").append(OwmService.num(p.temp)).append(", ");
        // Repeats the temperature, whereas Foreca's feels-like value accounts for wind and
        // humidity.
        sb.append("\"feelsLikeTemp\": ").append(OwmService.num(p.temp)).append(", ");
        sb.append("\"relHumidity\": ").append(p.humidity).append(", ");
        // Derived, not forecast: temperature minus (100 − humidity) / 5, e.g. 20 °C at 70 %
        // humidity gives 14.
        sb.append("\"dewPoint\": ").append(OwmService.num(p.temp - (100 - p.humidity) / 5.0)).append(", ");
        sb.append("\"windSpeed\": ").append(OwmService.num(p.windMps * windFactor)).append(", ");
        sb.append("\"windDir\": ").append(p.windDeg).append(", ");
        sb.append("\"windDirString\": ").append(str(OwmService.windCode(p.windDeg))).append(", ");
        // Gusts are always 1.8 times the mean wind, e.g. 5 m/s gives 9.
        sb.append("\"windGust\": ").append(OwmService.num(p.windMps * 1.8 * windFactor)).append(", ");
        // Only two probabilities occur: 60 when today has rain, otherwise 5.
        sb.append("\"precipProb\": ").append(today.rain > 0 ? 60 : 5).append(", ");
        sb.append("\"precipRate\": ").append(OwmService.num(precipitates(p.code) ? today.rain / 24 : 0)).append(", ");
        sb.append("\"cloudiness\": ").append(cloudiness(p.code)).append(", ");
        sb.append("\"thunderProb\": ").append(p.code >= 200 && p.code < 300 ? 70 : 0).append(", ");
        // Always 1 here, while Foreca gives the forecast UV index.
        sb.append("\"uvIndex\": 1, ");
        sb.append("\"pressure\": ").append(p.pressure).append(", ");
        sb.append("\"visibility\": ").append(p.code >= 700 && p.code < 800 ? 2000 : 20000);
        sb.append("}}\n");
        return sb.toString();
    }

    private static String daily(Places.Place p, int count, double windFactor) {
        long now = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone(p.timeZone));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone(p.timeZone));

        StringBuilder sb = new StringBuilder();
        sb.append("{\"forecast\": [");
        for (int i = 0; i < count && i < p.days.size(); i++) {
            Places.Day d = p.days.get(i);
            long[] sun = OwmService.sun(p, i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append("\n  {");
            sb.append("\"date\": ").append(str(date.format(new Date(now + i * DAY)))).append(", ");
            sb.append("\"symbol\": ").append(str(symbol(d.code, true))).append(", ");
            sb.append("\"symbolPhrase\": ").append(str(d.text)).append(", ");
            sb.append("\"maxTemp\": ").append(OwmService.num(d.max)).append(", ");
            sb.append("\"minTemp\": ").append(OwmService.num(d.min)).append(", ");
            sb.append("\"maxFeelsLikeTemp\": ").append(OwmService.num(d.max)).append(", ");
            sb.append("\"minFeelsLikeTemp\": ").append(OwmService.num(d.min)).append(", ");
            // The humidity range is the place's one fixed humidity plus 10 and minus 15, clamped
            // to 0..100.
            sb.append("\"maxRelHumidity\": ").append(Math.min(100, p.humidity + 10)).append(", ");
            sb.append("\"minRelHumidity\": ").append(Math.max(0, p.humidity - 15)).append(", ");
            sb.append("\"precipAccum\": ").append(OwmService.num(precipitates(d.code) ? d.rain : 0)).append(", ");
            sb.append("\"snowAccum\": ").append(OwmService.num(d.code >= 600 && d.code < 700 ? d.rain : 0)).append(", ");
            sb.append("\"maxWindSpeed\": ").append(OwmService.num(p.windMps * windFactor)).append(", ");
            sb.append("\"windDir\": ").append(p.windDeg).append(", ");
            sb.append("\"precipProb\": ").append(d.rain > 0 ? 80 : 5).append(", ");
            sb.append("\"cloudiness\": ").append(cloudiness(d.code)).append(", ");
            sb.append("\"sunrise\": ").append(str(time.format(new Date(sun[0])))).append(", ");
            sb.append("\"sunset\": ").append(str(time.format(new Date(sun[1])))).append(", ");
            sb.append("\"sunriseEpoch\": ").append(sun[0] / 1000).append(", ");
            sb.append("\"sunsetEpoch\": ").append(sun[1] / 1000).append(", ");
            sb.append("\"pressure\": ").append(p.pressure);
            sb.append("}");
        }
        sb.append("\n]}\n");
        return sb.toString();
    }

    /**
     * Periods of stepHours from the current slot of the place's local time. Each takes the day data
     * of its local date; the temperature follows the day's min and max over local solar time, and
     * the day's precipitation is spread evenly.
     */
    private static String periods(Places.Place p, int count, int stepHours, double windFactor) {
        long now = System.currentTimeMillis();
        long step = stepHours * HOUR;
        long offset = TimeZone.getTimeZone(p.timeZone).getOffset(now);
        long first = now - (now + offset) % step;

        StringBuilder sb = new StringBuilder();
        sb.append("{\"forecast\": [");
        for (int i = 0; i < count; i++) {
            long from = first + i * step;
            Places.Day d = dayAt(p, from, now);
            double t = OwmService.temperatureAt(d, OwmService.solarHour(p, from));
            if (i > 0) {
                sb.append(",");
            }
            sb.append("\n  {");
            sb.append("\"time\": ").append(str(localTime(p, from))).append(", ");
            sb.append("\"symbol\": ").append(str(symbol(d.code, isDay(p, from)))).append(", ");
            sb.append("\"symbolPhrase\": ").append(str(d.text)).append(", ");
            sb.append("\"temperature\": ").append(OwmService.num(t)).append(", ");
            sb.append("\"feelsLikeTemp\": ").append(OwmService.num(t)).append(", ");
            sb.append("\"relHumidity\": ").append(p.humidity).append(", ");
            sb.append("\"dewPoint\": ").append(OwmService.num(t - (100 - p.humidity) / 5.0)).append(", ");
            sb.append("\"windSpeed\": ").append(OwmService.num(p.windMps * windFactor)).append(", ");
            sb.append("\"windDir\": ").append(p.windDeg).append(", ");
            sb.append("\"windDirString\": ").append(str(OwmService.windCode(p.windDeg))).append(", ");
            sb.append("\"precipProb\": ").append(d.rain > 0 ? 60 : 5).append(", ");
            // For 2xx–6xx codes the day's total is split by hours, e.g. 12 mm in 3-hour periods
            // gives 1.5 each.
            sb.append("\"precipAccum\": ").append(OwmService.num(precipitates(d.code) ? d.rain * stepHours / 24 : 0)).append(", ");
            sb.append("\"cloudiness\": ").append(cloudiness(d.code)).append(", ");
            sb.append("\"pressure\": ").append(p.pressure);
            sb.append("}");
        }
        sb.append("\n]}\n");
        return sb.toString();
    }

    /** The day data of the place's local date at millis, counted from the local date at now. */
    static Places.Day dayAt(Places.Place p, long millis, long now) {
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        // Dates past the known days clamp to the last one, so later periods repeat its data.
        long index = (millis + zone.getOffset(millis)) / DAY - (now + zone.getOffset(now)) / DAY;
        return p.days.get((int) Math.max(0, Math.min(index, p.days.size() - 1)));
    }

    static boolean isDay(Places.Place p, long millis) {
        // Uses today's sunrise and sunset for every date, so day and night never shift from one
        // day to the next.
        long[] sun = OwmService.sun(p, 0);
        long time = ((millis - sun[0]) % DAY + DAY) % DAY;
        return time >= 0 && time < sun[1] - sun[0];
    }

    /** "2014-04-22T15:00+02:00" in the place's zone. */
    private static String localTime(Places.Place p, long millis) {
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        f.setTimeZone(zone);
        int minutes = zone.getOffset(millis) / 60000;
        return f.format(new Date(millis)) + (minutes < 0 ? "-" : "+")
                + String.format(Locale.US, "%02d:%02d", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * Foreca's symbol for an OpenWeatherMap condition code: "d" or "n", then cloudiness (0..4, 6 for
     * fog), precipitation (0 none, 1 slight, 2 showers, 3 heavy, 4 thunder) and type (0 rain,
     * 1 sleet, 2 snow).
     */
    static String symbol(int code, boolean day) {
        String s;
        if (code == 210) {
            s = "240";
        } else if (code >= 200 && code < 300) {
            s = "440";
        } else if (code >= 300 && code < 400 || code == 500) {
            s = "410";
        } else if (code == 501) {
            s = "420";
        } else if (code >= 502 && code <= 504) {
            s = "430";
        } else if (code == 511) {
            s = "411";
        } else if (code == 520) {
            s = "210";
        } else if (code == 521) {
            s = "220";
        } else if (code >= 500 && code < 600) {
            s = "320";
        } else if (code == 600) {
            s = "412";
        } else if (code == 601) {
            s = "422";
        } else if (code == 602) {
            s = "432";
        } else if (code >= 611 && code <= 616) {
            s = "421";
        } else if (code == 620) {
            s = "212";
        } else if (code == 621) {
            s = "222";
        } else if (code >= 600 && code < 700) {
            s = "322";
        } else if (code >= 700 && code < 800) {
            s = "600";
        } else if (code == 800) {
            s = "000";
        } else if (code == 801) {
            s = "100";
        } else if (code == 802) {
            s = "200";
        } else if (code == 803) {
            s = "300";
        } else {
            s = "400";
        }
        return (day ? "d" : "n") + s;
    }

    static boolean precipitates(int code) {
        return code >= 200 && code < 700;
    }

    static int cloudiness(int code) {
        switch (code) {
            case 800:
                return 0;
            case 801:
                return 20;
            case 802:
                return 45;
            case 803:
                return 75;
            default:
                // Only five fixed percentages occur; every non-clear code, rain included, gives
                // 95.
                return 95;
        }
    }

    /** A JSON string. */
    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
