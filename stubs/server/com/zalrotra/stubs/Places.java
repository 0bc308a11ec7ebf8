package com.zalrotra.stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in data: the places that the stand-in web services report, read from a text file
 * (stubs/places.txt, or the file named by the system property standin.places).
 *
 * One place a line, fields split by '|':
 * name|country|countryCode|state|stateCode|lat|lon|timeZoneId|code|text|tempC|humidity|pressure|windMps|windDeg|days
 * where code is an OpenWeatherMap condition number and days is "code/text/minC/maxC/rainMm" items split by ';',
 * the first for today.
 */
public final class Places {

    public static final class Day {
        public int code;
        public String text;
        public double min;
        public double max;
        public double rain;
    }

    public static final class Place {
        public String name;
        public String country;
        public String countryCode;
        public String state;
        public String stateCode;
        public double lat;
        public double lon;
        public String timeZone;
        public int code;
        public String text;
        public double temp;
        public int humidity;
        public int pressure;
        public double windMps;
        public int windDeg;
        public List<Day> days = new ArrayList<Day>();
    }

    public final List<Place> places = new ArrayList<Place>();

    public static Places load() throws IOException {
        String file = System.getProperty("standin.places", "stubs/places.txt");
        Places p = new Places();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                Place pl = new Place();
                pl.name = f[0];
                pl.country = f[1];
                pl.countryCode = f[2];
                pl.state = f[3];
                pl.stateCode = f[4];
                pl.lat = Double.parseDouble(f[5]);
                pl.lon = Double.parseDouble(f[6]);
                pl.timeZone = f[7];
                pl.code = Integer.parseInt(f[8]);
                pl.text = f[9];
                pl.temp = Double.parseDouble(f[10]);
                pl.humidity = Integer.parseInt(f[11]);
                pl.pressure = Integer.parseInt(f[12]);
                pl.windMps = Double.parseDouble(f[13]);
                pl.windDeg = Integer.parseInt(f[14]);
                for (String d : f[15].split(";")) {
                    String[] v = d.split("/");
                    Day day = new Day();
                    day.code = Integer.parseInt(v[0]);
                    day.text = v[1];
                    day.min = Double.parseDouble(v[2]);
                    day.max = Double.parseDouble(v[3]);
                    day.rain = Double.parseDouble(v[4]);
                    pl.days.add(day);
                }
                p.places.add(pl);
            }
        } finally {
            in.close();
        }
        return p;
    }

    /** Places whose name starts with the query's first word, ignoring case. */
    public List<Place> byName(String query) {
        // Everything from the first comma on is dropped, so a country code given in the service's
        // "City,CC" form narrows nothing here, unlike the real service.
        String q = query.trim().toLowerCase(Locale.ENGLISH);
        int comma = q.indexOf(',');
        if (comma >= 0) {
            q = q.substring(0, comma).trim();
        }
        List<Place> found = new ArrayList<Place>();
        for (Place pl : places) {
            if (q.length() > 0 && pl.name.toLowerCase(Locale.ENGLISH).startsWith(q)) {
                found.add(pl);
            }
        }
        return found;
    }

    /** The place nearest to the coordinates. */
    public Place nearest(double lat, double lon) {
        Place best = null;
        double bestDist = Double.MAX_VALUE;
        for (Place pl : places) {
            double dLat = pl.lat - lat;
            double dLon = (pl.lon - lon) * Math.cos(Math.toRadians(lat));
            double dist = dLat * dLat + dLon * dLon;
            if (dist < bestDist) {
                bestDist = dist;
                best = pl;
            }
        }
        return best;
    }
}
