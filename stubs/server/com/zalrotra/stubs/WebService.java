package com.zalrotra.stubs;

import java.util.Map;

/**
 * Stand-in: one outside web service that the app calls (a weather server, geocoding, time zone).
 * StandInServer hands it each request whose original host it serves.
 */
public interface WebService {

    /** Whether this service answers requests first sent to host. */
    boolean serves(String host);

    /**
     * The body for one GET, computed from the places of the data file; null answers 404.
     * path is the original URL's path, query its decoded parameters.
     */
    String answer(String path, Map<String, String> query, Places places);
}
