/*
 * Answers geocoding and time-zone requests with hand-built JSON or XML taken from the known
 * places. The key parameter is never checked, whereas Google rejects requests without a valid key.
 */
package com.zalrotra.stubs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Google Maps web services (host maps.googleapis.com): maps/api/geocode/json by
 * address (the places whose name matches) and by latlng (the nearest place), and
 * maps/api/timezone/xml (the raw offset and the standard or daylight name, at the timestamp, of
 * the time zone of the place nearest to location).
 */
public final class GoogleService implements WebService {

    @Override
    public boolean serves(String host) {
        return host.equals("maps.googleapis.com");
    }

    @Override
    public String answer(String path, Map<String, String> query, Places places) {
        if (path.equals("/maps/api/geocode/json")) {
            List<Places.Place> found = new ArrayList<Places.Place>();
            if (query.containsKey("latlng")) {
                double[] ll = coordinates(query.get("latlng"));
                if (places.nearest(ll[0], ll[1]) != null) {
                    found.add(places.nearest(ll[0], ll[1]));
                }
            } else if (query.containsKey("address")) {
                // Only names of known places match, whereas Google geocodes any address.
                found = places.byName(query.get("address"));
            } else {
                // With neither latlng nor address this gives null, where Google answers with
                // status INVALID_REQUEST.
                return null;
            }
            return geocode(found);
        } else if (path.equals("/maps/api/timezone/xml") && query.containsKey("location")) {
            double[] ll = coordinates(query.get("location"));
            Places.Place p = places.nearest(ll[0], ll[1]);
            if (p == null) {
                return null;
            }
            // A missing timestamp falls back to now, whereas Google requires it and answers
            // INVALID_REQUEST.
            long timestamp = query.containsKey("timestamp") ? Long.parseLong(query.get("timestamp"))
                    : System.currentTimeMillis() / 1000;
            return timezone(p, timestamp);
        }
        return null;
    }

    private static double[] coordinates(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static String geocode(List<Places.Place> found) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n   \"results\" : [");
        for (int i = 0; i < found.size(); i++) {
            sb.append(i == 0 ? "\n" : ",\n");
            result(sb, found.get(i));
        }
        sb.append(found.isEmpty() ? "],\n" : "\n   ],\n");
        sb.append("   \"status\" : \"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"\n}\n");
        return sb.toString();
    }

    /** One geocoding result: locality, state (when the place has one) and country, geometry, types. */
    private static void result(StringBuilder sb, Places.Place p) {
        boolean us = p.countryCode.equalsIgnoreCase("US");
        sb.append("      {\n         \"address_components\" : [\n");
        component(sb, p.name, p.name, "locality");
        if (p.state.length() > 0) {
            sb.append(",\n");
            component(sb, p.state, p.stateCode, "administrative_area_level_1");
        }
        sb.append(",\n");
        component(sb, p.country, p.countryCode, "country");
        sb.append("\n         ],\n");
        sb.append("         \"formatted_address\" : \"").append(json(p.name + (us ? ", " + p.stateCode : "") + ", " + p.country))
                .append("\",\n");
        sb.append("         \"geometry\" : {\n");
        sb.append("            \"bounds\" : {\n");
        // The bounds are always 0.1 degree on each side of the place, whatever its size.
        latLng(sb, "northeast", p.lat + 0.1, p.lon + 0.1, ",");
        latLng(sb, "southwest", p.lat - 0.1, p.lon - 0.1, "");
        sb.append("            },\n");
        sb.append("            \"location\" : {\n");
        sb.append("               \"lat\" : ").append(coord(p.lat)).append(",\n");
        sb.append("               \"lng\" : ").append(coord(p.lon)).append("\n");
        sb.append("            },\n");
        sb.append("            \"location_type\" : \"APPROXIMATE\"\n");
        sb.append("         },\n");
        // A made-up id built from OwmService.cityId, not one that Google's place services know.
        sb.append("         \"place_id\" : \"stand-in-").append(OwmService.cityId(p)).append("\",\n");
        sb.append("         \"types\" : [ \"locality\", \"political\" ]\n");
        sb.append("      }");
    }

    private static void component(StringBuilder sb, String longName, String shortName, String type) {
        sb.append("            {\n");
        sb.append("               \"long_name\" : \"").append(json(longName)).append("\",\n");
        sb.append("               \"short_name\" : \"").append(json(shortName)).append("\",\n");
        sb.append("               \"types\" : [ \"").append(type).append("\", \"political\" ]\n");
        sb.append("            }");
    }

    private static void latLng(StringBuilder sb, String name, double lat, double lng, String comma) {
        sb.append("               \"").append(name).append("\" : {\n");
        sb.append("                  \"lat\" : ").append(coord(lat)).append(",\n");
        sb.append("                  \"lng\" : ").append(coord(lng)).append("\n");
        sb.append("               }").append(comma).append("\n");
    }

    /** raw_offset before time_zone_name, as TimezoneXmlHandler reads them. */
    private static String timezone(Places.Place p, long timestamp) {
        TimeZone tz = TimeZone.getTimeZone(p.timeZone);
        boolean daylight = tz.inDaylightTime(new Date(timestamp * 1000));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TimeZoneResponse>\n");
        sb.append(" <status>OK</status>\n");
        sb.append(" <raw_offset>").append(String.format(Locale.US, "%.7f", tz.getRawOffset() / 1000.0)).append("</raw_offset>\n");
        sb.append(" <dst_offset>").append(String.format(Locale.US, "%.7f", daylight ? tz.getDSTSavings() / 1000.0 : 0.0))
                .append("</dst_offset>\n");
        sb.append(" <time_zone_id>").append(OwmService.esc(tz.getID())).append("</time_zone_id>\n");
        sb.append(" <time_zone_name>").append(OwmService.esc(tz.getDisplayName(daylight, TimeZone.LONG, Locale.US)))
                .append("</time_zone_name>\n");
        sb.append("</TimeZoneResponse>\n");
        return sb.toString();
    }

    private static String coord(double value) {
        return new DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** A JSON string body: quotes, backslashes, control and non-ASCII characters escaped. */
    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
