/*
 * Shows the saved locations from MyLocation.locations as a list and keeps it current. onCreate
 * registers a receiver for the LOCATION_NAME_CHANGED broadcast. Each such broadcast, like a
 * RESULT_OK return from SelectLocationActivity, rebuilds the list through loadLocations. onPause
 * sends that same broadcast and refreshes every widget; onDestroy unregisters the receiver and
 * refreshes the widgets again.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;

import java.util.ArrayList;

public class LocationsActivity extends ListActivity implements View.OnClickListener {

    public LocationChangeReceiver receiver = null;
    /**
     * Static, so the list and its adapter are shared by every instance of this activity and are
     * replaced as a whole on each reload.
     */
    private static ArrayList locations = null;
    private static LocationsAdapter adapter = null;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter("com.zalrotra.worldclockweather.LOCATION_NAME_CHANGED");
        receiver = new LocationChangeReceiver();
        registerReceiver(receiver, intentFilter);

        setContentView(R.layout.locations);

        loadLocations();
    }

    @Override
    public void onPause() {
        // The receiver is still registered at this point, so this activity's own receiver also
        // gets the broadcast and reloads its list.
        try {
            Intent intent = new Intent();
            intent.setAction("com.zalrotra.worldclockweather.LOCATION_NAME_CHANGED");
            sendBroadcast(intent);
            AppGlobals.updater.updateAllWidgets();
        } catch(Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        AppGlobals.updater.updateAllWidgets();
    }

    /**
     * Copies only the name, full name (passed three times), latitude, longitude and timezone of
     * each stored location into a new LocationData; every other argument is blank or 0.00. A new
     * adapter is built and set on each pass of the loop, so with zero stored locations no adapter
     * is set and the list keeps its previous one. Any exception ends the loop and is only logged.
     */
    private void loadLocations() {
        try {
            locations = new ArrayList();
            for (int i = 0; i < MyLocation.locations.getCount(); i++) {
                LocationData location = new LocationData("", "", "", "", MyLocation.locations.getLocation(i).locationName,
                        MyLocation.locations.getLocation(i).fullLocationName, MyLocation.locations.getLocation(i).fullLocationName,
                        MyLocation.locations.getLocation(i).fullLocationName, MyLocation.locations.getLocation(i).latitude, MyLocation.locations.getLocation(i).longitude,
                        MyLocation.locations.getLocation(i).timezone,"", "", "", "",
                        "", "", "", 0.00, "", "");
                locations.add(location);
                adapter = new LocationsAdapter(this, locations);
                setListAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            loadLocations();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddLocation:
                Intent intent = new Intent(getBaseContext(), SelectLocationActivity.class);
                intent.putExtra("p_add_to_ml", "1");
                // The result arrives in onActivityResult, which does not check this request code.
                startActivityForResult(intent, 0);
                break;
        }

    }

    private final class LocationChangeReceiver extends BroadcastReceiver {

        /**
         * A non-static inner class, so it reloads the list of the activity that registered it.
         */
        public final void onReceive(Context context, Intent intent) {
            loadLocations();
        }

    }
}
