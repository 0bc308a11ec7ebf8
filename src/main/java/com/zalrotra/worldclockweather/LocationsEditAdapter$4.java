package com.zalrotra.worldclockweather;

import android.content.DialogInterface;

import com.zalrotra.location.MyLocation;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.LocationData;

/**
 * Removal confirmation listener, attached to both the Yes and the No button.
 */
final class LocationsEditAdapter$4 implements DialogInterface.OnClickListener {
    final LocationsEditAdapter adapter;
    final LocationData location;

    LocationsEditAdapter$4(LocationsEditAdapter adapter, LocationData location) {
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
                    // The adapter list is cleared by index, but MyLocation.locations is cleared by
                    // name.
                    MyLocation.locations.removeLocation(location.locationName);
                    ManualLocationStore.saveLocations(MyLocation.locations);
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
