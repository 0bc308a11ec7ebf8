/*
 * Runs a location search for a query on a background thread, choosing the finder by the app's
 * current provider: one for OWM, one for WUN and a third for every other provider. Searches from
 * all instances share a static lock, so they run one at a time. The listener receives the progress
 * dialog with the matches, or with null after any failure, still on the background thread.
 */
package com.zalrotra.weather;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zalrotra.location.LocationList;
import com.zalrotra.location.ProgressCallback;
import com.zalrotra.weather.parsers.OwmLocationsFinder;
import com.zalrotra.weather.geo.LocationSearch;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.wun.WunLocationSearch;

public final class FindLocationsTask extends AsyncTask {

    /**
     * Static and shared by every instance; a second search waits here until the first, including
     * its listener call, returns.
     */
    protected static Object LOCK = new Object();
    private ProgressDialog progressDialog;
    private String query;
    private ProgressCallback listener;

    @Override
    protected Object doInBackground(Object[] objects) {
        return searchLocations();
    }

    public FindLocationsTask(final ProgressDialog progressDialog, final String query, final ProgressCallback listener, final String id) {
        this.progressDialog = progressDialog;
        this.query = query;
        this.listener = listener;
        // Logging here is skipped when no app interface is set; in searchLocations a missing one
        // throws and lands in the catch.
        if (AppHolder.getAppInterface() != null) {
            AppHolder.getAppInterface().logMessage("[loc] FindMatchingLocationsTask called from " + id);
        }
    }

    private Void searchLocations() {
        synchronized (LOCK) {
            try {
                switch (AppHolder.getAppInterface().getProvider()) {
                    case OWM:
                        LocationList locations = OwmLocationsFinder.findMatchingLocations(query, "FindMatchingLocationsTask");
                        // The logged count is 0 when the finder returns null, and the null list
                        // still goes to the listener.
                        AppHolder.getAppInterface().logMessage("[loc] FindMatchingLocationsTask, locations found = " + (locations == null ? 0 : locations.getCount()));
                        listener.onProgress(progressDialog, locations);
                        break;
                    case WUN:
                        locations = WunLocationSearch.findMatchingLocations(query, "FindMatchingLocationsTask");
                        AppHolder.getAppInterface().logMessage("[loc] FindMatchingLocationsTask, locations found = " + (locations == null ? 0 : locations.getCount()));
                        listener.onProgress(progressDialog, locations);
                        break;
                    default:
                        locations = LocationSearch.findMatchingLocations(query, "FindMatchingLocationsTask");
                        AppHolder.getAppInterface().logMessage("[loc] FindMatchingLocationsTask, locations found = " + (locations == null ? 0 : locations.getCount()));
                        listener.onProgress(progressDialog, locations);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the dialog is dismissed here, from the worker thread, and any error
                // from dismiss is swallowed. The listener then hears of no locations.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception dismissError) {
                        dismissError.printStackTrace();
                    }
                }
                listener.onProgress(progressDialog, null);
            }
            // The AsyncTask result is always null; results reach callers only through the
            // listener.
            return null;
        }
    }
}
