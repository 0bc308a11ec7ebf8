/*
 * Builds yr.no-style XML for the place nearest to the lat and lon query values. The path chooses
 * between an hourly forecast and a sunrise answer, and both take their times from the current
 * clock.
 */
package com.zalrotra.stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for yr.no's weather API (host api.yr.no, XML, times in UTC):
 * - weatherapi/locationforecast/1.9/?lat=LAT&lon=LON: a product of time elements, hourly from the
 *   current hour to the end of the place's last day, each point in time (temperature, wind,
 *   humidity, pressure, cloudiness) followed by the one-hour period that starts at it
 *   (precipitation and weather symbol);
 * - weatherapi/sunrise/1.1/?lat=LAT&lon=LON&date=YYYY-MM-DD: the sun's rise and set on that date.
 * Everything is computed from the place nearest to LAT,LON: its current conditions for the first
 * hour, then the day data of each local date (temperature between the day's min and max over local
 * solar time, precipitation spread evenly, the day's condition as a yr symbol).
 */
public final class YrService implements WebService {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Override
    public boolean serves(String host) {
        return host.equals("api.yr.no");
    }

    @Override
    public String answer(String path, Map<String, String> query, Places places) {
        if (!query.containsKey("lat") || !query.containsKey("lon")) {
            return null;
        }
        Places.Place p = places.nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        if (p == null) {
            return null;
        }
        if (path.startsWith("/weatherapi/locationforecast/1.9")) {
            return forecast(p);
        } else if (path.startsWith("/weatherapi/sunrise/1.1") && query.containsKey("date")) {
            return sunrise(p, query.get("date"));
        }
        return null;
    }

    private static String forecast(Places.Place p) {
        long now = System.currentTimeMillis();
        long first = now - now % HOUR;
        TimeZone zone = TimeZone.getTimeZone(p.timeZone);
        // the end of the place's last local day
        long end = ((now + zone.getOffset(now)) / DAY + p.days.size()) * DAY - zone.getOffset(now);
        String location = "<location altitude=\"0\" latitude=\"" + coord(p.lat) + "\" longitude=\"" + coord(p.lon) + "\">";

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<weatherdata xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xsi:noNamespaceSchemaLocation=\"http://api.yr.no/weatherapi/locationforecast/1.9/schema\"")
                .append(" created=\"").append(utc(now)).append("\">\n");
        sb.append("  <meta>\n    <model name=\"LOCAL\" termin=\"").append(utc(first - 6 * HOUR)).append("\" runended=\"")
                .append(utc(first - 3 * HOUR)).append("\" nextrun=\"").append(utc(first + 6 * HOUR)).append("\" from=\"")
                .append(utc(first)).append("\" to=\"").append(utc(end)).append("\"/>\n  </meta>\n");
        sb.append("  <product class=\"pointData\">\n");
        // Every step is one hour up to the end of the last day, with one-hour periods only; the
        // real locationforecast moves to longer steps further ahead and also gives multi-hour
        // periods.
        for (long at = first; at < end; at += HOUR) {
            Places.Day d = ForecaService.dayAt(p, at, now);
            // the first hour reports the place's current conditions
            double t = at == first ? p.temp : OwmService.temperatureAt(d, OwmService.solarHour(p, at));
            int code = at == first ? p.code : d.code;
            double rain = code >= 200 && code < 700 ? d.rain / 24 : 0;

            sb.append("    <time datatype=\"forecast\" from=\"").append(utc(at)).append("\" to=\"").append(utc(at)).append("\">\n");
            sb.append("      ").append(location).append("\n");
            sb.append("        <temperature id=\"TTT\" unit=\"celsius\" value=\"").append(OwmService.num(t)).append("\"/>\n");
            // Wind, humidity and pressure are the current conditions repeated unchanged for every
            // hour.
            sb.append("        <windDirection id=\"dd\" deg=\"").append(p.windDeg).append("\" name=\"").append(OwmService.windCode(p.windDeg)).append("\"/>\n");
            sb.append("        <windSpeed id=\"ff\" mps=\"").append(OwmService.num(p.windMps)).append("\" beaufort=\"")
                    .append(beaufort(p.windMps)).append("\"/>\n");
            sb.append("        <humidity value=\"").append(p.humidity).append("\" unit=\"percent\"/>\n");
            sb.append("        <pressure id=\"pr\" unit=\"hPa\" value=\"").append(p.pressure).append("\"/>\n");
            sb.append("        <cloudiness id=\"NN\" percent=\"").append(ForecaService.cloudiness(code)).append("\"/>\n");
            sb.append("        <fog id=\"FOG\" percent=\"").append(code >= 700 && code < 800 ? 60 : 0).append("\"/>\n");
            sb.append("        <dewpointTemperature id=\"TD\" unit=\"celsius\" value=\"")
                    .append(OwmService.num(t - (100 - p.humidity) / 5.0)).append("\"/>\n");
            sb.append("      </location>\n    </time>\n");

            sb.append("    <time datatype=\"forecast\" from=\"").append(utc(at)).append("\" to=\"").append(utc(at + HOUR)).append("\">\n");
            sb.append("      ").append(location).append("\n");
            sb.append("        <precipitation unit=\"mm\" value=\"").append(OwmService.num(rain)).append("\"/>\n");
            int symbol = symbol(code);
            sb.append("        <symbol id=\"").append(symbolId(symbol)).append("\" number=\"").append(symbol).append("\"/>\n");
            sb.append("      </location>\n    </time>\n");
        }
        sb.append("  </product>\n</weatherdata>\n");
        return sb.toString();
    }

    private static String sunrise(Places.Place p, String date) {
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        int dayOffset;
        try {
            TimeZone zone = TimeZone.getTimeZone(p.timeZone);
            dayOffset = (int) (day.parse(date).getTime() / DAY - (now + zone.getOffset(now)) / DAY);
        } catch (Exception e) {
            return null;
        }
        long[] sun = OwmService.sun(p, dayOffset);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<astrodata xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xsi:noNamespaceSchemaLocation=\"http://api.yr.no/weatherapi/sunrise/1.1/schema\">\n");
        sb.append("  <meta licenseurl=\"http://api.yr.no/license_data.html\"/>\n");
        sb.append("  <time date=\"").append(date).append("\">\n");
        sb.append("    <location latitude=\"").append(coord(p.lat)).append("\" longitude=\"").append(coord(p.lon)).append("\">\n");
        sb.append("      <sun rise=\"").append(utc(sun[0])).append("\" set=\"").append(utc(sun[1])).append("\">\n");
        // The noon altitude depends only on latitude, so it is the same on every date, unlike the
        // real sun's noon height, which changes with the season.
        sb.append("        <noon altitude=\"").append(OwmService.num(90 - Math.abs(p.lat))).append("\"/>\n");
        sb.append("      </sun>\n");
        // The moon phase is fixed at First quarter, and the moon times are just the sun times plus
        // six hours rather than real moon rise and set.
        sb.append("      <moon phase=\"First quarter\" rise=\"").append(utc(sun[0] + 6 * HOUR)).append("\" set=\"")
                .append(utc(sun[1] + 6 * HOUR)).append("\"/>\n");
        sb.append("    </location>\n  </time>\n</astrodata>\n");
        return sb.toString();
    }

    /** yr.no's weather symbol number for an OpenWeatherMap condition code. */
    static int symbol(int code) {
        if (code == 210) {
            return 22;
        } else if (code >= 200 && code < 300) {
            return 11;
        } else if (code >= 300 && code < 400) {
            return 46;
        } else if (code == 500) {
            return 9;
        } else if (code >= 501 && code <= 504) {
            return 10;
        } else if (code == 511 || (code >= 611 && code <= 616)) {
            return 12;
        } else if (code == 520) {
            return 5;
        } else if (code >= 500 && code < 600) {
            return 41;
        } else if (code == 600) {
            return 49;
        } else if (code == 601) {
            return 13;
        } else if (code == 602) {
            return 50;
        } else if (code == 620) {
            return 44;
        } else if (code >= 600 && code < 700) {
            return 8;
        } else if (code >= 700 && code < 800) {
            return 15;
        } else if (code == 800) {
            return 1;
        } else if (code == 801) {
            return 2;
        } else if (code == 802) {
            return 3;
        }
        return 4;
    }

    private static String symbolId(int symbol) {
        switch (symbol) {
            case 1:
                return "Sun";
            case 2:
                return "LightCloud";
            case 3:
                return "PartlyCloud";
            case 4:
                return "Cloud";
            case 5:
                return "LightRainSun";
            case 8:
                return "SnowSun";
            case 9:
                return "LightRain";
            case 10:
                return "Rain";
            case 11:
                return "RainThunder";
            case 12:
                return "Sleet";
            case 13:
                return "Snow";
            case 15:
                return "Fog";
            case 22:
                return "LightRainThunder";
            case 41:
                return "RainSun";
            case 44:
                return "LightSnowSun";
            case 46:
                return "Drizzle";
            case 49:
                return "LightSnow";
            default:
                return "HeavySnow";
        }
    }

    private static int beaufort(double mps) {
        double[] limits = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
        int b = 0;
        while (b < limits.length && mps >= limits[b]) {
            b++;
        }
        return b;
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String coord(double value) {
        return String.format(Locale.US, "%.4f", value);
    }
}
