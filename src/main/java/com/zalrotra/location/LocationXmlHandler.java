/*
 * A SAX handler that rebuilds a LocationList from the locations XML written by
 * ManualLocationStore. Each value sits in an element whose "attribute" attribute holds the text,
 * so all the work happens in startElement and character data is ignored. A location start tag
 * creates a new LocationData, the field elements that follow fill it, and the matching end tag
 * appends it to the list created in startDocument. Errors are logged and swallowed element by
 * element, so a bad value loses only that field rather than the whole parse.
 */
package com.zalrotra.location;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.zalrotra.utilities.ObjectSerializer;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.util.AppHolder;

public final class LocationXmlHandler extends DefaultHandler {

    private boolean parsingLocation = false;
    /**
     * The entry being filled. It is null until the first location element arrives, so a field
     * element before it throws inside startElement, where the error is only logged.
     */
    private LocationData currentLocation;

    /**
     * Created fresh in startDocument, so it is null until a parse has started and holds only the
     * entries from the latest document.
     */
    private LocationList locationList = null;

    public final LocationList getLocationList() {
        return this.locationList;
    }

    // Called when tag starts
    public final void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {

        try {
            // Tag names are compared case-insensitively against localName, which the parser fills
            // because it is namespace-aware. The root "locations" matches no branch and is
            // ignored, as are unknown tags.
            if (localName.equalsIgnoreCase("location")) {
                parsingLocation = true;
                currentLocation = new LocationData();
            } else {

                // This is null when the element has no attribute named "attribute". String fields
                // then store null instead of keeping their "" default.
                String attributeString = atts.getValue("attribute");

                if (localName.equalsIgnoreCase("fullLocationName")) {
                    currentLocation.fullLocationName = attributeString;
                } else if (localName.equalsIgnoreCase("locationSearchId")) {
                    currentLocation.locationSearchId = attributeString;
                } else if (localName.equalsIgnoreCase("latitude")) {
                    // An unparsable number, such as the text "null" written for a null Double, is
                    // logged and stored as 0.0.
                    double d = 0;
                    try {
                        d = Double.parseDouble(attributeString);
                    } catch (NumberFormatException ne) {
                        AppHolder.getAppInterface().logMessage("[loc] Error loading latitude, (" + attributeString + ")");
                        d = 0;
                    }
                    currentLocation.latitude = d;
                } else if (localName.equalsIgnoreCase("locationName")) {
                    currentLocation.locationName = attributeString;
                } else if (localName.equalsIgnoreCase("displayName")) {
                    currentLocation.displayName = attributeString;
                } else if (localName.equalsIgnoreCase("longitude")) {
                    double d = 0;
                    try {
                        d = Double.parseDouble(attributeString);
                    } catch (NumberFormatException ne) {
                        AppHolder.getAppInterface().logMessage("[loc] Error loading longitude, (" + attributeString + ")");
                        d = 0;
                    }
                    currentLocation.longitude = d;
                } else if (localName.equalsIgnoreCase("timezone")) {
                    currentLocation.timezone = attributeString;
                } else if (localName.equalsIgnoreCase("weatherCode")) {
                    currentLocation.weatherCode = attributeString;
                } else if (localName.equalsIgnoreCase("owmCityId")) {
                    currentLocation.owmCityId = attributeString;
                } else if (localName.equalsIgnoreCase("cwCityId")) {
                    currentLocation.cwCityId = attributeString;
                } else if (localName.equalsIgnoreCase("zmw")) {
                    currentLocation.zmw = attributeString;
                } else if (localName.equalsIgnoreCase("address")) {
                    currentLocation.address = attributeString;
                } else if (localName.equalsIgnoreCase("city")) {
                    currentLocation.city = attributeString;
                } else if (localName.equalsIgnoreCase("state")) {
                    currentLocation.state = attributeString;
                } else if (localName.equalsIgnoreCase("stateName")) {
                    currentLocation.stateName = attributeString;
                } else if (localName.equalsIgnoreCase("countryCode")) {
                    currentLocation.countryCode = attributeString;
                } else if (localName.equalsIgnoreCase("countryName")) {
                    currentLocation.countryName = attributeString;
                } else if (localName.equalsIgnoreCase("zipcode")) {
                    currentLocation.zipcode = attributeString;
                } else if (localName.equalsIgnoreCase("elevation")) {
                    double d = 0;
                    try {
                        d = Double.parseDouble(attributeString);
                    } catch (NumberFormatException ne) {
                        AppHolder.getAppInterface().logMessage("[loc] Error loading elevation, (" + attributeString + ")");
                        d = 0;
                    }
                    currentLocation.elevation = d;
                } else if (localName.equalsIgnoreCase("timezoneShort")) {
                    currentLocation.timezoneShort = attributeString;
                } else if (localName.equalsIgnoreCase("timezoneOffset")) {
                    try {
                        currentLocation.timezoneOffset = attributeString;
                    } catch (Exception e) {
                        currentLocation.timezoneOffset = "0";
                        AppHolder.getAppInterface().logMessage("[loc] Error loading elevation, (" + attributeString + ")");
                    }
                } else if (localName.equalsIgnoreCase("weatherData")) {
                    // A null value means the attribute was absent. Otherwise the text is the
                    // serialized forecast produced when saving.
                    try {
                        if (attributeString == null) {
                            currentLocation.weatherData = null;
                        } else {
                            AppHolder.getAppInterface().logMessage("[loc] Decoding weatherData, len=" + attributeString.length());
                            // The assignment runs only after deserialize returns. So in every
                            // failure branch below, weatherData keeps the null it had in the newly
                            // created entry. Throwable is caught as well, so errors such as
                            // running out of memory on a large value do not end the parse.
                            currentLocation.weatherData = (WeatherForecast) ObjectSerializer
                                    .deserialize(attributeString);
                        }
                    } catch (IOException e) {
                        AppHolder.getAppInterface().logMessage("[loc] [IOE] Error loading v2 location weatherData... " + e.getMessage());
                    } catch (ClassNotFoundException e) {
                        AppHolder.getAppInterface().logMessage("[loc] [CNFE] Error loading v2 location weatherData... " + e.getMessage());
                    } catch (Exception e) {
                        AppHolder.getAppInterface().logMessage("[loc] {E] Error loading v2 location weatherData... " + e.getMessage());
                        currentLocation.weatherData = null;
                    } catch (Throwable e) {
                        AppHolder.getAppInterface().logMessage("[loc] [T] Error loading v2 location weatherData... " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a field element arriving before any location tag, is
            // logged, and the parse continues with the next element.
            AppHolder.getAppInterface().logMessage("[loc] > Error parsing location...");
            AppHolder.getAppInterface().logMessage("[loc] " + e.getMessage());
        }
    }

    // Called to get tag characters
    public final void characters(char[] ch, int start, int length) {
    }

    // Called when tag closing
    public final void endElement(String namespaceURI, String localName,
            String qName) {

        // Only the closing location tag finishes an entry. The next start tag assigns a new object
        // to currentLocation instead of reusing the one just added.
        if (localName.equalsIgnoreCase("location")) {
            parsingLocation = false;
            locationList.addLocation(currentLocation);
        }
    }

    // Called at the start of the document
    public final void startDocument() {
        // Because a new list is created here, getLocationList returns a list, possibly empty, for
        // any document that was parsed, even one with no location elements.
        locationList = new LocationList();
    }

    public final void endDocument() {
    }

}
