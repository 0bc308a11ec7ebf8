/*
 * Backs the screen where locations are reordered and removed. Each row shows a full location name
 * with up, down and remove buttons, and a long press opens a menu to edit the name or delete. Up
 * and down swap a location's contents with its neighbour in both the adapter's list and
 * MyLocation.locations, then save MyLocation.locations through ManualLocationStore and refresh.
 * Removal asks first, and only the positive button removes the entry from both lists, saves and
 * refreshes. Every listener identifies its location by the LocationData tag that getView sets on
 * the row's views.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotra.location.MyLocation;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.LocationData;

import java.util.ArrayList;

/**
 * Adapter for the reorder and remove screen. Row text and tags come from the list passed in, but
 * the count comes from MyLocation.locations, so both must have the same size and order.
 */
public final class LocationsEditAdapter extends ArrayAdapter {
    /**
     * Used to inflate rows, show the dialogs and start the name editor.
     */
    Activity activity = null;
    /**
     * Each button carries its row's LocationData as a tag, set in getView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            LocationData location = (LocationData) view.getTag();
            switch (view.getId()) {
                case R.id.btnMoveUp:
                    // Moves are made by name. The helper looks up the index itself, so the tag
                    // only has to carry the right locationName.
                    moveLocationUp(LocationsEditAdapter.this, location.locationName);
                    break;
                case R.id.btnMoveDown:
                    moveLocationDown(LocationsEditAdapter.this, location.locationName);
                    break;
                case R.id.btnRemoveLocation:
                    try {
                        // Only removal is wrapped here, since the two move helpers catch their own
                        // exceptions.
                        confirmRemoveLocation(LocationsEditAdapter.this, location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View view) {
            try {
                LocationData location = (LocationData) view.getTag();
                showLocationMenu(LocationsEditAdapter.this, location);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false leaves the long press marked as not consumed, even though the menu
            // is already shown.
            return false;
        }
    };
    /**
     * Source of row text and tags. Moves and removals edit it in place, in step with
     * MyLocation.locations.
     */
    ArrayList locations;

    static void confirmRemoveLocation(LocationsEditAdapter adapter, LocationData location) {
        RemoveConfirmListener listener = new RemoveConfirmListener(adapter, location);
        // Both buttons share one listener that acts only on BUTTON_POSITIVE, so "No" just closes
        // the dialog.
        new AlertDialog.Builder(adapter.activity)
                .setMessage("Do you want to remove '" + location.fullLocationName + "' from your weather locations?")
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
    }

    static void showLocationMenu(LocationsEditAdapter adapter, LocationData location) {
        // Item order must match MenuClickListener: 0 edits the name, 1 deletes.
        String[] items = new String[]{adapter.activity.getString(R.string.lm_editLocationName),
                adapter.activity.getString(R.string.lm_deleteLocation)};
        // The title is the full name, while the main list's menu uses the short one.
        new AlertDialog.Builder(adapter.activity).setTitle(location.fullLocationName)
                .setItems(items, new MenuClickListener(adapter, location)).create().show();
    }

    /**
     * Same extras as the main list's editor launch, so the editor gets both names.
     */
    static void editLocationName(LocationsEditAdapter adapter, LocationData location) {
        Intent intent = new Intent(adapter.activity, EditLocationNameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("location_name", location.locationName);
        intent.putExtra("full_location_name", location.fullLocationName);
        adapter.activity.startActivity(intent);
    }

    public LocationsEditAdapter(Activity activity, ArrayList locations) {
        // No list is given to the superclass. Rows come from locations, and the count comes from
        // getCount.
        super(activity, R.layout.locations_edit_rowlayout);
        this.activity = activity;
        this.locations = locations;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = activity.getLayoutInflater().inflate(R.layout.locations_edit_rowlayout, null, true);
            holder = new ViewHolder();
            holder.location = (TextView) rowView.findViewById(R.id.txtLocation);
            holder.removeButton = (ImageView) rowView.findViewById(R.id.btnRemoveLocation);
            holder.moveUpButton = (ImageView) rowView.findViewById(R.id.btnMoveUp);
            holder.moveDownButton = (ImageView) rowView.findViewById(R.id.btnMoveDown);
            holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.rowLayout);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.location.setText(((LocationData) locations.get(position)).fullLocationName);
        LocationData location = (LocationData) locations.get(position);
        // Listeners and tags are reset on every bind, so a recycled row's buttons act on the
        // location it now shows.
        holder.removeButton.setOnClickListener(clickListener);
        holder.removeButton.setTag(location);
        holder.moveUpButton.setOnClickListener(clickListener);
        holder.moveUpButton.setTag(location);
        holder.moveDownButton.setOnClickListener(clickListener);
        holder.moveDownButton.setTag(location);
        holder.rowLayout.setOnLongClickListener(longClickListener);
        holder.rowLayout.setTag(location);
        return rowView;
    }

    @Override
    public final int getCount() {
        // The count follows MyLocation.locations, not the list used for row text.
        return MyLocation.locations.getCount();
    }

    // index of the location with the given name, or -1
    final int indexOfLocation(ArrayList list, String locationName) {
        // The first entry whose name equals locationName wins, and -1 means no entry has that
        // name.
        for (int i = 0; i < list.size(); i++) {
            if (((LocationData) list.get(i)).locationName.equals(locationName)) {
                return i;
            }
        }
        return -1;
    }

    static void moveLocationUp(LocationsEditAdapter adapter, String locationName) {
        try {
            // The index is found in the adapter's list, and the same index is then used on
            // MyLocation.locations.
            int index = adapter.indexOfLocation(adapter.locations, locationName);
            // Index 0 is the top row, which has no predecessor, so nothing changes.
            if (index != 0) {
                // swap with the previous entry, both in the list and in the stored locations
                LocationData saved = new LocationData((LocationData) adapter.locations.get(index - 1));
                LocationData stored = new LocationData(MyLocation.locations.getLocation(index - 1));
                // weatherData is carried by explicit assignment next to each copy, so each
                // location's weather moves with it in the swap.
                saved.weatherData = MyLocation.locations.getLocation(index - 1).weatherData;
                ((LocationData) adapter.locations.get(index - 1)).copyFrom((LocationData) adapter.locations.get(index));
                MyLocation.locations.getLocation(index - 1).copyFrom(MyLocation.locations.getLocation(index));
                MyLocation.locations.getLocation(index - 1).weatherData = MyLocation.locations.getLocation(index).weatherData;
                ((LocationData) adapter.locations.get(index)).copyFrom(saved);
                MyLocation.locations.getLocation(index).copyFrom(stored);
                MyLocation.locations.getLocation(index).weatherData = saved.weatherData;
                // Only MyLocation.locations is saved. The adapter's list is kept in step in
                // memory.
                ManualLocationStore.saveLocations(MyLocation.locations);
                // Redraws the rows so both swapped positions show their new contents.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void moveLocationDown(LocationsEditAdapter adapter, String locationName) {
        try {
            int index = adapter.indexOfLocation(adapter.locations, locationName);
            // The last row has no successor, so nothing changes.
            if (index != adapter.locations.size() - 1) {
                // swap with the next entry, both in the list and in the stored locations
                LocationData saved = new LocationData((LocationData) adapter.locations.get(index + 1));
                LocationData stored = new LocationData(MyLocation.locations.getLocation(index + 1));
                saved.weatherData = MyLocation.locations.getLocation(index + 1).weatherData;
                ((LocationData) adapter.locations.get(index + 1)).copyFrom((LocationData) adapter.locations.get(index));
                MyLocation.locations.getLocation(index + 1).copyFrom(MyLocation.locations.getLocation(index));
                MyLocation.locations.getLocation(index + 1).weatherData = MyLocation.locations.getLocation(index).weatherData;
                ((LocationData) adapter.locations.get(index)).copyFrom(saved);
                MyLocation.locations.getLocation(index).copyFrom(stored);
                MyLocation.locations.getLocation(index).weatherData = saved.weatherData;
                ManualLocationStore.saveLocations(MyLocation.locations);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches one row's child views, found once when the row is inflated.
     */
    static final class ViewHolder {
        public ImageView removeButton;
        public TextView location;
        public ImageView moveUpButton;
        public ImageView moveDownButton;
        public LinearLayout rowLayout;
    }

    /**
     * Holds the adapter and the location the menu was opened for.
     */
    static final class MenuClickListener implements DialogInterface.OnClickListener {
        final LocationsEditAdapter adapter;
        final LocationData location;

        MenuClickListener(LocationsEditAdapter adapter, LocationData location) {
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
                    // removal itself refreshes again in RemoveConfirmListener.
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the adapter and the location the confirmation was shown for. The location is removed
     * only when the positive button is pressed.
     */
    static final class RemoveConfirmListener implements DialogInterface.OnClickListener {
        final LocationsEditAdapter adapter;
        final LocationData location;

        RemoveConfirmListener(LocationsEditAdapter adapter, LocationData location) {
            this.adapter = adapter;
            this.location = location;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // The index is found by name in the adapter's list, so of two entries
                        // sharing a name, the first is removed.
                        adapter.locations.remove(adapter.indexOfLocation(adapter.locations, location.locationName));
                        // The adapter list is cleared by index, but MyLocation.locations is cleared by
                        // name.
                        MyLocation.locations.removeLocation(location.locationName);
                        // Saved after both removals, so the stored list no longer holds the name.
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
}
