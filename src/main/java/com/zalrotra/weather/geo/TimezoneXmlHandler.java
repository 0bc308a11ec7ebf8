/*
 * Turns a timezone-service XML reply into a formatted GMT offset string. The raw_offset text, in
 * seconds, is divided by 3600 into hours and formatted through GmtOffsetFormatter. Text inside
 * time_zone_name that contains "daylight" or "summer" adds one hour and formats again. The name
 * stays "0" when no raw_offset text arrives.
 */
package com.zalrotra.weather.geo;

import com.zalrotra.weather.util.GmtOffsetFormatter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class TimezoneXmlHandler extends DefaultHandler {

    private String timezoneName = "0";
    private float rawOffset = 0;
    private boolean inRawOffset = false;
    private boolean inTimeZoneName = false;

    public String getTimezoneName() {
        return timezoneName;
    }

    @Override
    public final void startDocument() {
    }

    @Override
    public final void endDocument() {
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
        if (localName.equalsIgnoreCase("raw_offset")) {
            inRawOffset = true;
        } else if (localName.equalsIgnoreCase("time_zone_name")) {
            inTimeZoneName = true;
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        if (localName.equalsIgnoreCase("raw_offset")) {
            inRawOffset = false;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        String chars = new String(ch, start, length);
        chars = chars.trim();

        if (inRawOffset) {
            // Non-numeric text throws NumberFormatException out of the parse. For example,
            // "-18000" becomes -5.0 hours, and "-5.0" is passed to the formatter.
            rawOffset = Float.valueOf(chars);
            timezoneName = GmtOffsetFormatter.normalizeOffsetFraction("" + rawOffset / 3600.0f);
            timezoneName = GmtOffsetFormatter.formatOffset (timezoneName);
        } else if (inTimeZoneName) {
            // The one-hour shift applies to the offset already stored. For example, raw_offset
            // 3600 followed by "Central European Summer Time" gives 7200, which becomes "2.0"
            // before formatting.
            if(chars.toLowerCase().contains("daylight") || chars.toLowerCase().contains("summer")) {
                rawOffset = rawOffset + 3600.0f;
                timezoneName = GmtOffsetFormatter.normalizeOffsetFraction("" + rawOffset / 3600.0f);
                timezoneName = GmtOffsetFormatter.formatOffset (timezoneName);
            }
        }
    }
}
