package com.zalrotra.worldclockweather;

import android.content.DialogInterface;

import com.zalrotra.location.LocationData;

/**
 * Handles the long-press menu. which is the index into the items array built in showLocationMenu.
 */
final class LocationsEditAdapter$3 implements DialogInterface.OnClickListener {
    final LocationsEditAdapter adapter;
    final LocationData location;

    LocationsEditAdapter$3(LocationsEditAdapter adapter, LocationData location) {
        this.adapter = adapter;
        this.location = location;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                LocationsEditAdapter.editLocationName(adapter, location);
                break;
            case 1:
                LocationsEditAdapter.confirmRemoveLocation(adapter, location);
                // This runs once the confirmation dialog is shown, before the user answers. The
                // removal itself refreshes again in LocationsEditAdapter$4.
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
