/*
 * Shows the saved locations from MyLocation.locations through LocationsEditAdapter under a custom
 * title bar, and lets the user add a location through SelectLocationActivity. The list is rebuilt
 * on each LOCATION_NAME_CHANGED broadcast and on each RESULT_OK return from the selection screen.
 * Pausing sends that broadcast and refreshes the widgets. On destroy it unregisters its receiver,
 * broadcasts RELOAD_LOCATIONS and refreshes the widgets, each in its own try so one failure does
 * not skip the rest.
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
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;

import java.util.ArrayList;

public class LocationsEditActivity extends ListActivity implements View.OnClickListener {

    public LocationEditChangeReceiver receiver = null;
    private static ArrayList locations = null;
    private static LocationsEditAdapter adapter = null;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter("com.zalrotra.worldclockweather.LOCATION_NAME_CHANGED");
        receiver = new LocationEditChangeReceiver();
        registerReceiver(receiver, intentFilter);

        // The framework throws if a window feature is requested after content is set, so this must
        // precede setContentView; the title layout itself is installed only after the content
        // exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.locations_edit);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // The customTitle view comes from custom_title, so this lookup has to follow
        // setFeatureInt.
        TextView customTitle = (TextView)findViewById(R.id.customTitle);
        customTitle.setText(getResources().getString(R.string.locationsEdit_name));

        loadLocations();

        // The button listener is attached only here; a click goes to onClick, and the selection
        // result comes back through onActivityResult.
        findViewById(R.id.btnAddLocation).setOnClickListener(this);

    }

    @Override
    public void onPause() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.zalrotra.worldclockweather.LOCATION_NAME_CHANGED");
            // The receiver is still registered, so this screen reloads its own list from this
            // broadcast too.
            sendBroadcast(intent);
            AppGlobals.updater.updateAllWidgets();
        } catch(Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // A failed unregister is only logged, so the reload broadcast and widget refresh below
            // still run.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The forecast screen is resumed again by now; it goes back to its first location.
            sendBroadcast(new Intent("com.zalrotra.worldclockweather.RELOAD_LOCATIONS"));
            AppGlobals.updater.updateAllWidgets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Takes only the name, full name (three times), coordinates and timezone from each stored
     * location; the remaining arguments are blank or 0.00. The adapter is replaced on every pass
     * of the loop, so with no stored locations none is set and the old list stays. An exception
     * ends the loop and is only logged.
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
                adapter = new LocationsEditAdapter(this, locations);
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
        // Any result other than RESULT_OK leaves the list unchanged.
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
                startActivityForResult(intent, 0);
                break;
        }

    }

    private final class LocationEditChangeReceiver extends BroadcastReceiver {

        /**
         * Runs on each LOCATION_NAME_CHANGED broadcast, including the one this screen sends from
         * onPause.
         */
        public final void onReceive(Context context, Intent intent) {
            loadLocations();
        }

    }

}
