package com.zalrotra.worldclockweather;

import android.content.DialogInterface;

import com.zalrotra.location.LocationData;

/**
 * Handles the long-press menu. which is the index into the items array built in showLocationMenu.
 */
final class LocationsAdapter$2 implements DialogInterface.OnClickListener {
    final LocationsAdapter adapter;
    final LocationData location;

    LocationsAdapter$2(LocationsAdapter adapter, LocationData location) {
        this.adapter = adapter;
        this.location = location;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                LocationsAdapter.addLocation(adapter);
                // This runs as soon as startActivityForResult returns, before the picked location
                // has been added.
                adapter.notifyDataSetChanged();
                break;
            case 1:
                LocationsAdapter.editLocationName(adapter, location);
                break;
            case 2:
                LocationsAdapter.manageLocations(adapter);
                break;
            default:
                break;
        }
    }
}
