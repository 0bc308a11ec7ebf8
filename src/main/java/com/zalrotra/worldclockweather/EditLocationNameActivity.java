/*
 * Edits the display name of one saved location. The screen starts with the location key in
 * "location_name" and the current text in "full_location_name". It puts that text in the field
 * with the keyboard shown and shows an ad banner. On OK a non-blank entry becomes the displayName
 * of the location found by its locationName. The list is then saved through ManualLocationStore, a
 * LOCATION_NAME_CHANGED broadcast goes out, and the widgets are redrawn before the screen closes.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotra.ads.AdBase;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.MyLocation;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;

public class EditLocationNameActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Static context used for the toast and its resources in onClick; each onCreate sets it again.
	 */
	private static Context activityContext;
	/**
	 * locationName is the lookup key into MyLocation.locations; fullLocationName only seeds the
	 * edit field.
	 */
	private String locationName = "";
	private String fullLocationName = "";
	private AdBase adManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activityContext = this;
		
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        locationName = extras.getString("location_name");
        fullLocationName = extras.getString("full_location_name");
        
		// requestWindowFeature must come before setContentView, or the platform throws;
		// setFeatureInt after it then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.edit_location_name);
        
        Window window = getWindow();
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        TextView tvCustomTitle = (TextView)findViewById(R.id.customTitle);
        tvCustomTitle.setText(getResources().getString(R.string.selectLocation_name));
        
        adManager = AppHelper.createAdBanner(this, "Edit location name");
        // finish only schedules closing, so when the ad layout is not visible the rest of onCreate
        // still runs before the screen goes away.
        if (!adManager.checkViewVisible(R.id.adLayout)) finish();
        adManager.loadAd();
        
        Button btnOk = (Button) findViewById(R.id.btnOk);
        if (btnOk != null) 
    		btnOk.setOnClickListener(this);
        
        
        EditText editText = (EditText) findViewById(R.id.editLocation);
        editText.setText(fullLocationName);
        
        // Same view as editText above, looked up again as a final local for the listener.
        final EditText editLocation = (EditText) findViewById(R.id.editLocation);
        editLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard mode is set when the field gains focus; requestFocus below gives it
                // focus as the screen opens.
                if (hasFocus) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
		editLocation.requestFocus();
        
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
	public void onDestroy()
	{
		/*
		 * stop the ad service
		 */
		adManager.onPause(this);

		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {

		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnOk:
				EditText editLocation = (EditText) findViewById(R.id.editLocation);
				String locName = editLocation.getText().toString();
				//
				// make sure the location name is not blank
				//
				if (locName.trim().equals("")) {
            		// trim makes an all-space entry count as empty; the toast shows and the screen
            		// stays open for another try.
            		AppUtils.showToast(activityContext, activityContext.getResources().getString(R.string.msg_location_cannot_be_empty));
            	} else {	
					// The lookup matches locationName, which this screen never changes, so the
					// same entry is found on every later edit.
					int index = MyLocation.locations.indexOfLocation(locationName);
					MyLocation.locations.getLocation(index).displayName = locName;
					
					// The order is save, then broadcast, then redraw, so both the broadcast and
					// the widget refresh come after the store holds the new name.
					ManualLocationStore.saveLocations(MyLocation.locations);
					
					Intent intent = new Intent();
					// The broadcast carries no extras; receivers learn only that some name
					// changed.
					intent.setAction("com.zalrotra.worldclockweather.LOCATION_NAME_CHANGED");
					sendBroadcast(intent);
					
					AppGlobals.updater.updateAllWidgets();
					finish();
            	}
				break;
		}
	}
	
}
