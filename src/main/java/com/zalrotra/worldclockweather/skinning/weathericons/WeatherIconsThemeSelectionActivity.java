/*
 * Lists eight fixed weather icon sets. Tapping one stores its number under "weatherIconsTheme" and
 * closes the screen. The list and adapter are static and built only when null, and onPause
 * empties, nulls and finishes, so each visit rebuilds them.
 */
package com.zalrotra.worldclockweather.skinning.weathericons;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalrotra.ads.AdBase;
import com.zalrotra.worldclockweather.R;
import com.zalrotra.worldclockweather.AppGlobals;
import com.zalrotra.worldclockweather.helpers.AppHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class WeatherIconsThemeSelectionActivity extends ListActivity {

	private static ArrayList themes = null;
	private static WeatherIconsAdapter adapter = null;

	private AdBase adHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather_icon_themes);

		adHelper = AppHelper.createAdBanner(this, "Weather icons");
		// finish() does not stop onCreate, so the code below still runs.
		if (!adHelper.checkViewVisible(R.id.adLayout)) {
			finish();
		}
		adHelper.loadAd();

		// The numbers 1 to 8 are the offsets WeatherIconsAdapter adds to drawable ids, so each
		// must have matching drawables.
		if (themes == null) {
			themes = new ArrayList();
			themes.add(new WeatherIconTheme("Theme 1", 1));
			themes.add(new WeatherIconTheme("Theme 2", 2));
			themes.add(new WeatherIconTheme("Theme 3", 3));
			themes.add(new WeatherIconTheme("Theme 4", 4));
			themes.add(new WeatherIconTheme("Theme 5", 5));
			themes.add(new WeatherIconTheme("Theme 6", 6));
			themes.add(new WeatherIconTheme("Theme 7", 7));
			themes.add(new WeatherIconTheme("Theme 8", 8));

		}

		if (adapter == null) {
			adapter = new WeatherIconsAdapter(this, themes);
		}
		this.setListAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		adHelper.onPause(this);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Leaving the screen always ends it. The adapter shares the list, so clearItems finds it
		// already empty, and adapter.clear empties ArrayAdapter's own storage.
		super.onPause();
		try {
			for (Iterator iter = themes.iterator(); iter.hasNext();) {
				iter.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			themes.clear();
			themes = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			adapter.clearItems();
			adapter.clear();
			adapter = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions match the list order, so row 0 is "Theme 1".
		WeatherIconTheme r = (WeatherIconTheme) themes.get(position);
		try {
			int theme = r.themeNumber;			
			// Stored as a string, for example "3".
			AppGlobals.preferences.putString("weatherIconsTheme", "" + theme);			
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
