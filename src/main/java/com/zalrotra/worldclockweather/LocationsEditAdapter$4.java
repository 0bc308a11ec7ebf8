package com.zalrotra.worldclockweather;

import android.content.DialogInterface;

import com.zalrotra.weather.Locations;
import com.zalrotra.weather.LocationsStorage;
import com.zalrotra.weather.WeatherLocation;

/**
 * Removal confirmation listener, attached to both the Yes and the No button.
 */
final class LocationsEditAdapter$4 implements DialogInterface.OnClickListener {
    final LocationsEditAdapter adapter;
    final WeatherLocation location;

    LocationsEditAdapter$4(LocationsEditAdapter adapter, WeatherLocation location) {
        this.adapter = adapter;
        this.location = location;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // If the name is not found, remove(-1) throws. In that case nothing is removed
                    // from either list and nothing is saved.
                    adapter.locations.remove(adapter.indexOfLocation(adapter.locations, location.locationName));
                    // The adapter list is cleared by index, but Locations.instance is cleared by
                    // name.
                    Locations.instance.remove(location.locationName);
                    LocationsStorage.save(Locations.instance);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
