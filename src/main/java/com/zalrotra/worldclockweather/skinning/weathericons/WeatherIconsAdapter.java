/*
 * Binds WeatherIconTheme entries to rows that show the set's name and four sample weather icons
 * drawn from that set. It keeps and reads the caller's list directly instead of ArrayAdapter's
 * storage, so the list is shared with the owning activity. Row views are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.zalrotra.worldclockweather.skinning.weathericons;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotra.worldclockweather.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class WeatherIconsAdapter extends ArrayAdapter {

	private Activity activity = null;
	private ArrayList items;

	public WeatherIconsAdapter(Activity activity,
			ArrayList listData) {
		// No items are given to ArrayAdapter, so getCount and getView read items instead.
		super(activity, R.layout.weather_icons_rowlayout);
		this.activity = activity;
		this.items = listData;
	}

	/**
	 * Clears the caller's list object itself, not a copy.
	 */
	public final void clearItems() {
		try {
			for (Iterator iter = items.iterator(); iter.hasNext();) {
				iter.next();
			}
			items.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.weather_icons_rowlayout, null,
					true);
			holder = new ViewHolder();
			holder.icon1 = (ImageView) convertView.findViewById(R.id.imgIcon1);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.imgIcon2);
			holder.icon3 = (ImageView) convertView.findViewById(R.id.imgIcon3);
			holder.icon4 = (ImageView) convertView.findViewById(R.id.imgIcon4);
			holder.description = (TextView) convertView.findViewById(R.id.txtDescription);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// each sample icon is a drawable id offset by the icon theme number
		holder.icon1.setImageDrawable(activity.getResources().getDrawable(((WeatherIconTheme)items.get(position)).themeNumber + R.drawable.wi_mostly_cloudy_n_01 - 1));
		holder.icon2.setImageDrawable(activity.getResources().getDrawable(((WeatherIconTheme)items.get(position)).themeNumber + R.drawable.wi_partly_cloudy_n_01 - 1));
		holder.icon3.setImageDrawable(activity.getResources().getDrawable(((WeatherIconTheme)items.get(position)).themeNumber + R.drawable.wi_clear_n_01 - 1));
		holder.icon4.setImageDrawable(activity.getResources().getDrawable(((WeatherIconTheme)items.get(position)).themeNumber + R.drawable.wi_chance_of_snow_d_01 - 1));	
		holder.description.setText(((WeatherIconTheme)items.get(position)).name);
		
		return convertView;
	}	

	@Override
	public final int getCount() {
		// The count comes from the shared list.
		return items.size();
	}

	static final class ViewHolder {
		public ImageView icon1;
		public ImageView icon2;
		public ImageView icon3;
		public ImageView icon4;
		public TextView description;
	}
}
