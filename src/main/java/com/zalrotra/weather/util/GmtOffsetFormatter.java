/*
 * Turns loosely written hour offsets into display strings: formatGmtOffset adds "GMT" and a sign,
 * formatOffset builds a signed "HH:MM" form, and normalizeOffsetFraction runs formatOffset and
 * then reads the minute digits as a decimal fraction of an hour. Each public method catches its
 * own exceptions and returns a fallback.
 */
package com.zalrotra.weather.util;

import java.text.DecimalFormat;
import java.util.Arrays;

public final class GmtOffsetFormatter {
    /**
     * "5.5" gives "GMT+5.5", "-3" stays "GMT-3", and an empty string gives plain "GMT"; a null
     * input is caught and also gives "GMT".
     */
    public static String formatGmtOffset(String gmtOffsetFloat) {
        String offset = "GMT";

        try {
            offset += (gmtOffsetFloat.length() > 0 && !gmtOffsetFloat.startsWith("-") && !gmtOffsetFloat.startsWith("+")) ?
                    "+" + gmtOffsetFloat : gmtOffsetFloat;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return offset;
    }

    private static String padTwoDigits(String s) {
        char[] ca = new char[2];
        Arrays.fill(ca, '0');
        // The pattern "00" pads to at least two digits, so "5" becomes "05"; non-numeric input
        // throws NumberFormatException, which the caller's catch handles.
        DecimalFormat f = new DecimalFormat(String.valueOf(ca));
        return f.format(Integer.parseInt(s));
    }

    public static String formatOffset(String utc) {
        String sf = "+00:00";

        try {
            utc = utc.trim();
            utc = utc.replace(".", ":");

            int mult = 1;
            if (utc.startsWith("-")) {
                utc = utc.substring(1, utc.length()).trim();
                mult = -1;
            } else if (utc.startsWith("+")) {
                utc = utc.substring(1, utc.length()).trim();
            }

            // Traces: "10" gives "10:00"; "5.5" becomes "5:5" and gives "05:05"; "-0330" has no
            // colon and length 4, so it gives "-03:30"; a five-character string without a colon
            // gives "00:00".
            switch (utc.length()) {
                case 1:
                    sf = "0" + utc + ":00";
                    break;
                case 2:
                    sf = utc + ":00";
                    break;
                case 3:
                case 4:
                case 5:
                    int x = utc.indexOf(":");
                    if (x > 0) {
                        String hours = padTwoDigits(utc.substring(0, x));
                        String minutes = padTwoDigits(utc.substring(x + 1, utc.length()));
                        sf = hours + ":" + minutes;
                    } else {
                        if (utc.length() == 4) {
                            sf = utc.substring(0, 2) + ":" + utc.substring(2, 4);
                        } else {
                            sf = "00:00";
                        }
                    }
                    break;
                default:
                    sf = "00:00";
                    break;
            }

            if (mult == -1) {
                sf = "-" + sf;
            } else {
                sf = "+" + sf;
            }

        } catch (Exception e) {
            // A failure before sf is reassigned, such as null input or an unparsable part, leaves
            // the result at "+00:00".
            e.printStackTrace();
        }

        return sf;
    }

    public static String normalizeOffsetFraction(String offset) {
        String gmtHourOffsetFractionMult60 = offset;

        // treat the last two digits as a fraction of an hour and convert it to minutes
        try {
            gmtHourOffsetFractionMult60 = formatOffset(offset);
            // For "5.5", formatOffset gives "+05:05"; the digits "05" parse to 5, "0.5" times 60
            // is 30, so the result is "+05:30"; likewise "5.25" gives 0.25 × 60 = 15, so "+05:15".
            int i = Integer.parseInt(gmtHourOffsetFractionMult60.substring(gmtHourOffsetFractionMult60.length() - 2,
                    gmtHourOffsetFractionMult60.length()));
            double f = Double.parseDouble("0." + i);
            double fm60 = f * 60;
            int ifm60 = (int) fm60;
            gmtHourOffsetFractionMult60 = gmtHourOffsetFractionMult60.substring(0,
                    gmtHourOffsetFractionMult60.length() - 2) + padTwoDigits(String.valueOf(ifm60));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gmtHourOffsetFractionMult60;
    }
}
