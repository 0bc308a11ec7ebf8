package com.zalrotra.utilities;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public final class TimeZoneUtils {

    /**
     * Formats an integer with at least two digits: "5" becomes "05" and "12" stays "12".
     * Non-numeric text throws NumberFormatException.
     */
    private static String padTwoDigits(String n) {
		char[] zeros = new char[2];
		Arrays.fill(zeros, '0');
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
		return df.format(Integer.parseInt(n));
	}
	
	/**
	 * Normalises an offset to "+HH:MM" or "-HH:MM". For example, "5.30" gives "+05:30", "-3" gives
	 * "-03:00" and "10" gives "+10:00". Any exception yields "+00:00".
	 */
	private static String formatOffset(String input) {
		// strip the GMT prefix
		String offset = "";
		String o = input.replace("GMT+", "").replace("GMT-", "-");
		try {
			// format the offset 
			// here we assume there's no secs
			String currOffset = o.trim();

			// unify separators
			currOffset = currOffset.replace(".", ":");
			
			char sign = '+';
			
            // check if there's a sign in front of the string 
            if (currOffset.startsWith("-")) {
            	sign = '-';
           		currOffset = currOffset.substring(1, currOffset.length()).trim();
            } else if (currOffset.startsWith("+")) {
            	sign = '+';
            	currOffset = currOffset.substring(1, currOffset.length()).trim();
            }
            
			switch (currOffset.length()) {
			case 1:
				currOffset = "0" + currOffset + ":00";
				break;
				
			case 2:
				currOffset = currOffset + ":00";
				break;
				
			// With a colon, both parts are padded, so "5:3" gives "05:03". Without a colon after
			// the first character, the result is "00:00".
			case 3:
			case 4:
			case 5:
				int ind = currOffset.indexOf(":");
				if (ind > 0) {
					currOffset = padTwoDigits(currOffset.substring(0, ind)) + ":" + padTwoDigits(currOffset.substring(ind + 1, currOffset.length()));
				} else {
					currOffset = "00:00";
				}
				break;
				
			// Lengths of 0 or over 5 become "00:00", keeping the sign.
			default:
				currOffset = "00:00";
				break;
			}
			
			if (sign == '-') {
				currOffset = "-" + currOffset;
			} else {
				currOffset = "+" + currOffset;
			}
		
			offset = currOffset;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			offset = "+00:00";
		}
		
		return offset;
	}

    /**
     * Returns Calendar object corresponding to a specific offset
     *
     * @param offsetText the offset, with or without a GMT prefix
     * @return the output Calendar object or one corresponding to the current
     *         date/time if invalid
     */
	public static Calendar getZonedCalendar(String offsetText) {
        // Current time in the default zone; returned unchanged when the offset is empty or fails
        // to parse.
        Calendar cal = Calendar.getInstance();

        // strip the GMT prefix
        String o = offsetText.replace("GMT+", "").replace("GMT-", "-");

        try {
            if (!o.equals("")) {
                String currOffset = formatOffset(o);
                // Produces a custom ID such as "GMT+05:30".
                TimeZone tz = TimeZone.getTimeZone("GMT" + currOffset);
                cal.setTimeZone(tz);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cal;
    }

	/**
	 * Adds the zone's raw offset to the calendar's instant and returns the same, modified
	 * calendar. For example, "+02:00" adds 7,200,000 ms.
	 */
	public static Calendar shiftToZone(Calendar cal, String offsetString) {
        String o = offsetString.replace("GMT+", "").replace("GMT-", "-");
        String currOffset = formatOffset(o);
        Calendar calTz = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT" + currOffset);
        calTz.setTimeZone(tz);
        long ms = cal.getTimeInMillis();
        ms += calTz.getTimeZone().getRawOffset();
        cal.setTimeInMillis(ms);
        return cal;
    }
}
