/*
 * Fetches the timezone for a location on an AsyncTask thread. It builds an XML request for the
 * location's coordinates at the current time, reads it through WeatherHttpClient.fetchWithCache,
 * and parses the reply with TimezoneXmlHandler. The resulting offset string reaches the caller
 * only through the callback, since doInBackground returns null. The static lock makes lookups from
 * all instances run one at a time.
 */
package com.zalrotra.weather.geo;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrotra.location.LocationData;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.WeatherHttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Task that queries the Google timezone service for the given location.
 * The response is cached in a ".gtz" file, and the parsed GMT offset is passed to
 * {@link TimezoneCallback#onTimezoneReceived(String)}.
 */
public final class TimezoneTask extends AsyncTask {
    String origin;
    private LocationData location;
    private TimezoneCallback callback;
    private Context context;
    /**
     * Shared by every TimezoneTask, so two tasks never fetch or parse at the same time.
     */
    protected static Object LOCK = new Object();

    @Override
    protected final Object doInBackground(Object[] objects) {
        return fetchTimezone();
    }

    public TimezoneTask(Context context,
                        LocationData location, TimezoneCallback callback, String origin) {
        super();
        this.context = context;
        this.location = location;
        this.origin = origin;
        this.callback = callback;
    }

    private Void fetchTimezone() {
        synchronized (LOCK) {
            try {

                // Dividing current milliseconds by 1000 gives whole seconds since the epoch. The
                // coordinates are appended using Double's default text form.
                String URI = "https://maps.googleapis.com/maps/api/timezone/xml?sensor=false" +
                        "&location=" +
                        location.latitude +
                        "," +
                        location.longitude +
                        "&timestamp=" +
                        (System.currentTimeMillis() / 1000);

                AppHolder.getAppInterface().logMessage("[wea] Quering Google timezone handler, " + URI);
                // Spaces are the only characters escaped before the URL is built.
                URL url = new URL(URI.replace(" ", "%20"));

                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness makes the reader pass a filled localName, which
                // TimezoneXmlHandler compares against element names.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();

                TimezoneXmlHandler pageContentHandler = new TimezoneXmlHandler();
                xr.setContentHandler(pageContentHandler);

                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;

                // The cache file path is built from fullLocationName alone, so two locations with
                // the same full name share one ".gtz" file. The search id is passed separately.
                String originId = location.locationSearchId;
                String originName = location.fullLocationName;

                inputStream = WeatherHttpClient.fetchWithCache(url, originId,
                        AppHolder.getAppInterface().getAppFolder() + "/" + originName + ".gtz", 1440L, 20, false);

                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                InputSource inputSource = new InputSource(inputStreamReader);
                inputSource.setEncoding("UTF-8");

                try {
                    xr.parse(inputSource);
                } finally {
                    // also closes the fetched stream, whether or not the parse succeeds
                    inputStreamReader.close();
                }

                // If the reply has no raw_offset element, this is the handler's default "0", not
                // an empty string.
                String result = pageContentHandler.getTimezoneName();
                // A failing callback is only logged here. An earlier network or parse error gives
                // the callback an empty name below.
                try {
                    callback.onTimezoneReceived(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Reached when building the URL, fetching or parsing throws, so a failed lookup
                // hands the callback an empty string.
                callback.onTimezoneReceived("");
            }
        }

        return null;
    }
}
