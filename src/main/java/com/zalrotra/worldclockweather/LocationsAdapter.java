/*
 * Shows each location as a row with its name, GMT offset, local time with optional am/pm, date
 * and, once weather has arrived, its condition, temperature and a day or night icon. Preferences
 * choose 12- or 24-hour time, am/pm and Celsius. A tap on the weather icon opens that location's
 * forecast, and a tap on the right side opens preferences. A long press opens a menu whose three
 * choices start location selection, the name editor or the manage screen. Each listener finds its
 * location through the view tag that getView sets again on every bind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrotra.dates.DateUtils2;
import com.zalrotra.location.MyLocation;
import com.zalrotra.location.LocationData;
import com.zalrotra.utilities.TimeZoneUtils;
import com.zalrotra.weather.WeatherUtilities;

import java.util.ArrayList;

/**
 * Adapter for the main locations list. Row count and displayed values are read by position from
 * MyLocation.locations and AppGlobals.updater, while click tags come from the list passed in. Both
 * must keep the same size and order.
 */
public final class LocationsAdapter extends ArrayAdapter {
    /**
     * Used to inflate rows, start every screen and build the dialogs. The static helpers reach it
     * through the adapter they are given.
     */
    Activity activity = null;
    /**
     * Each clicked view carries its row's LocationData as a tag, set in getView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // Dispatches on the clicked view's id. Ids other than the weather icon and the right-side
        // layout fall through with no action. Any exception, such as a weather icon tagged with
        // nothing, is printed and the click is dropped.
        @Override
        public final void onClick(View view) {
            try {
                LocationData location = (LocationData) view.getTag();
                switch (view.getId()) {
                    case R.id.l1_imgWeatherIcon: {
                        // The forecast screen receives a position, not a name. The name is looked
                        // up in the constructor's list, so with Paris and Tokyo listed, a tap on
                        // Tokyo's icon sends 1, and a name missing from the list sends -1.
                        int index = findLocationIndex(locations, location.locationName);
                        Intent intent = new Intent(activity, WeatherForecastActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("forecastLocation", index);
                        activity.startActivity(intent);
                        break;
                    }
                    case R.id.l1_rightLayout: {
                        Intent intent = new Intent(activity, PreferencesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * A long press on the row or on its weather icon opens the location menu. Returning true marks
     * the press as consumed even if the menu failed to show, so no ordinary click follows it.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View view) {
            try {
                LocationData location = (LocationData) view.getTag();
                showLocationMenu(LocationsAdapter.this, location);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };
    /**
     * Read only for click tags and for the forecast index lookup, never for the row count.
     */
    private ArrayList locations;

    // index of the location with the given name, or -1
    static int findLocationIndex(ArrayList list, String locationName) {
        // A linear scan that compares names with equals, so the first of two entries sharing a
        // name wins.
        for (int i = 0; i < list.size(); i++) {
            if (((LocationData) list.get(i)).locationName.equals(locationName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passes both the short and the full name to the editor as extras, keyed as the editor reads
     * them.
     */
    static void editLocationName(LocationsAdapter adapter, LocationData location) {
        Intent intent = new Intent(adapter.activity, EditLocationNameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("location_name", location.locationName);
        intent.putExtra("full_location_name", location.fullLocationName);
        adapter.activity.startActivity(intent);
    }

    static void showLocationMenu(LocationsAdapter adapter, LocationData location) {
        // Item order must match the cases in MenuClickListener: 0 adds, 1 edits the name, 2
        // manages locations.
        String[] items = new String[]{adapter.activity.getString(R.string.lm_addLocation),
                adapter.activity.getString(R.string.lm_editLocationName),
                adapter.activity.getString(R.string.lm_manageLocations)};
        // The dialog is titled with the short locationName.
        new AlertDialog.Builder(adapter.activity).setTitle(location.locationName)
                .setItems(items, new MenuClickListener(adapter, location)).create().show();
    }

    /**
     * Started for a result with request code 0, so the answer comes back to the adapter's
     * activity. Unlike the other screens here, no NEW_TASK flag is set.
     */
    static void addLocation(LocationsAdapter adapter) {
        Intent intent = new Intent(adapter.activity, SelectLocationActivity.class);
        intent.putExtra("p_add_to_ml", "1");
        adapter.activity.startActivityForResult(intent, 0);
    }

    public LocationsAdapter(Activity activity, ArrayList locations) {
        // No list is given to the superclass, so its own item storage stays empty. getCount is
        // overridden and getView reads its data elsewhere.
        super(activity, R.layout.locations_rowlayout_a);
        this.activity = activity;
        this.locations = locations;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            ViewHolder holder;
            // The same recycling scheme as the other adapters: inflate and cache the child views
            // once, then reuse the holder from the tag.
            if (rowView == null) {
                rowView = activity.getLayoutInflater().inflate(R.layout.locations_rowlayout_a, null, true);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) rowView.findViewById(R.id.l1_Layout);
                holder.location = (TextView) rowView.findViewById(R.id.l1_txtLocation);
                holder.timezone = (TextView) rowView.findViewById(R.id.l1_txtTimezone);
                holder.weatherCondition = (TextView) rowView.findViewById(R.id.l1_txtWeatherCondition);
                holder.degrees = (TextView) rowView.findViewById(R.id.l1_txtDegrees);
                holder.time = (TextView) rowView.findViewById(R.id.l1_txtTime);
                holder.amPm = (TextView) rowView.findViewById(R.id.l1_txtAmPm);
                holder.date = (TextView) rowView.findViewById(R.id.l1_txtDate);
                holder.weatherIcon = (ImageView) rowView.findViewById(R.id.l1_imgWeatherIcon);
                holder.rightLayout = (LinearLayout) rowView.findViewById(R.id.l1_rightLayout);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // The city name comes from the updater by position, not from the LocationData at this
            // position.
            holder.location.setText(AppGlobals.updater.getCityName(position));
            // prefix the offset with "+" unless it already carries a sign
            String offset = MyLocation.locations.getLocation(position).timezoneOffset;
            holder.timezone.setText(new StringBuilder("GMT")
                    .append(!offset.startsWith("-") && !offset.startsWith("+") ? "+" + offset : offset).toString());
            // Both flags default to false when unset, which gives 12-hour time with no am/pm
            // label.
            boolean use24HourTime = AppGlobals.preferences.getBoolean("display24HourTime", false);
            boolean displayAmPm = AppGlobals.preferences.getBoolean("displayAmPm", false);
            int minute = AppGlobals.updater.getMinute(position);
            // This hour is in the display format chosen. The am/pm test below asks the updater
            // again for the 24-hour value.
            int hour = AppGlobals.updater.getHour(position, use24HourTime);
            holder.time.setText(AppGlobals.updater.formatTime(minute, hour, use24HourTime));
            // The am/pm label appears only in 12-hour mode with displayAmPm on. It is chosen from
            // the 24-hour hour: 12 and 13 show "pm", 9 shows "am".
            if (!use24HourTime && displayAmPm) {
                if (AppGlobals.updater.getHour(position, true) >= 12) {
                    holder.amPm.setText("pm");
                } else {
                    holder.amPm.setText("am");
                }
                holder.amPm.setVisibility(View.VISIBLE);
            } else {
                holder.amPm.setVisibility(View.GONE);
            }
            holder.date.setText(AppGlobals.updater.getDateText(position));
            // A location whose weather has not come yet (just added, or its fetch failed) keeps
            // its row, without the weather.
            if (MyLocation.locations.getLocation(position).weatherData != null) {
                holder.weatherCondition.setText(MyLocation.locations.getLocation(position).weatherData.getCurrent().conditionText);
                // In C or F per useCelsius, as on the widget; the fraction is cut off, so 21.8 shows
                // as "21°C".
                holder.degrees.setText(WeatherUtilities.formatTemperature(MyLocation.locations.getLocation(position).weatherData.getCurrent().temperature, AppGlobals.preferences.getBoolean("useCelsius", false)));
                // Day or night is judged from the location's own clock against its sunrise and
                // sunset.
                boolean isDaylight = DateUtils2.isDateInRange(TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(position).timezone),
                        MyLocation.locations.getLocation(position).weatherData.getCurrent().sunrise,
                        MyLocation.locations.getLocation(position).weatherData.getCurrent().sunset);
                // The updater chooses the icon for this position, using isDaylight to pick the day
                // or night variant.
                holder.weatherIcon.setImageResource(AppGlobals.updater.getWeatherIconResource(position, isDaylight));
            }
            LocationData location = (LocationData) locations.get(position);
            // Listeners and tags are set again on every bind, because a recycled row still carries
            // those of its previous position. Overwriting the tags makes a click report the
            // location now shown.
            holder.weatherIcon.setOnClickListener(this.clickListener);
            holder.rightLayout.setOnClickListener(this.clickListener);
            holder.layout.setOnClickListener(this.clickListener);
            // The right-side layout gets only a click listener and no long-click listener.
            holder.weatherIcon.setOnLongClickListener(longClickListener);
            holder.layout.setOnLongClickListener(longClickListener);
            holder.weatherIcon.setTag(location);
            holder.layout.setTag(location);
            return rowView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final int getCount() {
        // The count follows MyLocation.locations, not the list passed to the constructor.
        return MyLocation.locations.getCount();
    }

    /**
     * Opens the manage screen without the NEW_TASK flag. A failure to start it is printed and
     * ignored.
     */
    static void manageLocations(LocationsAdapter adapter) {
        try {
            Intent intent = new Intent(adapter.activity, LocationsEditActivity.class);
            adapter.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches one row's child views, found once when the row is inflated.
     */
    static final class ViewHolder {
        RelativeLayout layout;
        public TextView location;
        public TextView timezone;
        public TextView weatherCondition;
        public TextView degrees;
        public TextView time;
        public TextView amPm;
        public TextView date;
        public ImageView weatherIcon;
        public LinearLayout rightLayout;
    }

    /**
     * Holds the adapter and the location that the menu was opened for, so the chosen item acts on
     * that location.
     */
    static final class MenuClickListener implements DialogInterface.OnClickListener {
        final LocationsAdapter adapter;
        final LocationData location;

        MenuClickListener(LocationsAdapter adapter, LocationData location) {
            this.adapter = adapter;
            this.location = location;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    LocationsAdapter.addLocation(adapter);
                    // Runs right after location selection is asked to start, before any result
                    // comes back.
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
}
