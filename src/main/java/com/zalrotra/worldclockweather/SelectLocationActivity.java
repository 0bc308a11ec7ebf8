/*
 * Lets the user find a place by name and then either replace the first saved location or append
 * the place to the saved list. The search button or the keyboard's search action runs
 * searchLocations, which starts a FindLocationsTask whose results arrive in
 * locationSearchListener. That listener stores the pick in the static selectedLocation and reveals
 * the OK button. OK writes the pick into MyLocation.locations, saves it through
 * ManualLocationStore, requests weather through weatherUpdateListener, refreshes the widgets and
 * finishes. The progressDialog field is shared by the search and the weather request, and onPause
 * dismisses it.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotra.ads.AdBase;
import com.zalrotra.location.LocationData;
import com.zalrotra.location.LocationList;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.MyLocation;
import com.zalrotra.location.ProgressCallback;
import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.utilities.SoundPlayer;
import com.zalrotra.weather.FindLocationsTask;
import com.zalrotra.weather.WeatherProviders;
import com.zalrotra.weather.WeatherUpdateCallback;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;

import java.util.ArrayList;

public class SelectLocationActivity extends Activity implements View.OnClickListener {

	/**
	 * This activity, for the search callbacks, the dialog builder and the network checks.
	 */
	Context activityContext;
	
	/**
	 * Set by either branch of locationSearchListener and read by the OK handler; because it is
	 * static, it persists across instances of this activity.
	 */
	static LocationData selectedLocation = null;
	/**
	 * Read once in onCreate from the launching intent; it decides which OK branch runs.
	 */
	private static boolean addToMyLocations = false;

	/**
	 * Rebuilt on each non-OWM search result in the same order as the result list, so a dialog
	 * index is also an index into that list.
	 */
	static ArrayList locationNames = null;
	/**
	 * Holds whichever dialog was shown last, either the search dialog or the weather-update
	 * spinner.
	 */
	private ProgressDialog progressDialog = null;
	private AdBase adManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityContext = this;
		Intent i = getIntent();
		
		// Starts as cancelled with the counter at 0, so leaving by Back reports RESULT_CANCELED;
		// only the OK paths change both.
		CounterHolder.counter = 0;
		setResult(Activity.RESULT_CANCELED, i);

		try {
			// Without the extra the pick overwrites the entry at index 0.
			addToMyLocations = "1".equals(i.getStringExtra("p_add_to_ml"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.set_location);

		adManager = AppHelper.createAdBanner(this, "Select location");
		// The activity finishes when the ad layout check returns false.
		if (!adManager.checkViewVisible(R.id.adLayout)) {
			SelectLocationActivity.this.finish();
		}
		adManager.loadAd();
		
		Button b = (Button) findViewById(R.id.btnSearch);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (Button) findViewById(R.id.btnOk);
		if (b != null) {
			b.setOnClickListener(this);
			// OK stays hidden until a search result has been chosen.
			b.setVisibility(View.GONE);
		}

		TextView t = (TextView) findViewById(R.id.textSelectedLocation);
		t.setText("");

		EditText et = (EditText) findViewById(R.id.editLocation);
		// The keyboard's search action runs the same search as the button and reports the event as
		// handled; other actions fall through unhandled.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchLocations();
                    handled = true;
                }
                return handled;
            }
        });
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
				    // Once the field gains focus the soft keyboard is kept shown; the result
				    // handlers hide it again after a pick.
				    getWindow().setSoftInputMode(
	                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		et.requestFocus();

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
		// The ad manager is paused here in onDestroy, not in onPause.
		adManager.onPause(this);

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Clearing the field makes weatherUpdateListener find null, so it does not dismiss
				// a dialog that is already gone.
				progressDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hides the OK button when hide is true and shows it when false.
	 */
	final void setOkButtonHidden(boolean hide) {
		Button b = (Button) findViewById(R.id.btnOk);
		if (hide) {
			if (b != null) {
				b.setVisibility(View.GONE);
			}
		} else {
			if (b != null) {
				b.setVisibility(View.VISIBLE);
			}
		}
	}

	ProgressCallback locationSearchListener = new ProgressCallback() {
		// Receives the search results together with the dialog that was passed to
		// FindLocationsTask. All UI work is posted with runOnUiThread, so it runs on the main
		// thread whatever thread calls onProgress.
		@Override
		public void onProgress(ProgressDialog dialog, final LocationList locations) {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// With OWM the first result is taken without asking. It counts as found only when the
			// list is non-null and non-empty and its first entry has a non-blank locationSearchId.
			if (AppHelper.getWeatherServer() == WeatherProviders.WeatherProvider.OWM) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean found = true;
						try {
							if (locations == null) {
								found = false;
							} else if (locations.getCount() <= 0) {
								found = false;
							} else if (locations.getLocation(0).locationSearchId
									.trim().equals("")) {
								found = false;
							}

							if (!found) {
								// show a warning that no locations were found
								AppUtils.showToast(
										getApplicationContext(),
										getResources()
												.getString(
														R.string.msg_no_matching_locations_found));
								return;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						selectedLocation = locations.getLocation(0);
						TextView t = (TextView) findViewById(R.id.textSelectedLocation);
						t.setText(String.format(
								getResources().getString(
										R.string.selected_location),
								WeatherUtilities.getLocationName(locations
										.getLocation(0))));
						// The name is shown through the R.string.selected_location format, and OK
						// becomes usable.
						setOkButtonHidden(false);

						EditText et = (EditText) findViewById(R.id.editLocation);
						InputMethodManager imm = (InputMethodManager) SelectLocationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard that the focus listener forced visible.
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					}
				});
			} else {
				// if the provider is not OWM, offer a list to
				// select from
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Other providers get every result listed; here the only not-found cases
						// are a null or empty list.
						locationNames = new ArrayList();
						boolean found = true;
						try {
							if (locations == null) {
								found = false;
							} else if (locations.getCount() <= 0) {
								found = false;
							}

							if (!found) {
								// show a warning that no locations were found
								AppUtils.showToast(
										getApplicationContext(),
										getResources()
												.getString(
														R.string.msg_no_matching_locations_found));
								return;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						for (int i = 0; i < locations.getCount(); i++) {
							locationNames.add(WeatherUtilities
									.getLocationName(locations.getLocation(i)));
						}

						try {
							// Example: three results give three items, and tapping the second
							// passes item 1, which picks locations.getLocation(1).
							CharSequence[] items = (CharSequence[]) locationNames
									.toArray(new CharSequence[locationNames
											.size()]);

							AlertDialog.Builder builder = new AlertDialog.Builder(
									activityContext);
							builder.setTitle("Select location");
							builder.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int item) {

											selectedLocation = locations
													.getLocation(item);

											AppUtils.logDebug("SelectLocationActivity, manualLocation.weatherData/timezone = " + selectedLocation.weatherCode + "/" + selectedLocation.timezone);

											TextView t = (TextView) findViewById(R.id.textSelectedLocation);
											t.setText(String.format(
													getResources()
															.getString(
																	R.string.selected_location),
													WeatherUtilities.getLocationName(locations.getLocation(item))));
											setOkButtonHidden(false);

											EditText et = (EditText) findViewById(R.id.editLocation);
											InputMethodManager imm = (InputMethodManager) SelectLocationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
										}
									});

							AlertDialog alert = builder.create();
							// A pick becomes selectedLocation only when an item is tapped;
							// dismissing the list leaves the previous selection and the OK state
							// unchanged.
							alert.show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

			}
		}
	};

	WeatherUpdateCallback weatherUpdateListener = new WeatherUpdateCallback() {
		// Called when a weather request finishes, whether the add branch or the replace branch of
		// onClick started it.
		@Override
		public void onWeatherUpdate(Context c, boolean success, int index) {

			// stop progress dialog
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The sound plays only for index 0 and only when notifyOnWeatherUpdates is true, so a
			// location appended at index 3 updates silently.
			if (index == 0) {
				// notify the user
				if (AppGlobals.preferences.getBoolean("notifyOnWeatherUpdates", false)) {
					// play sound
					SoundPlayer.playSound(c, R.raw.weather_updated);
				}
			}
		}
	};

	final void searchLocations() {
		// Without a network connection a toast explains the problem and no search starts.
		if (!NetworkUtils.isNetworkConnected(activityContext)) {
			AppUtils.showToast(this,
					getResources().getString(R.string.msg_no_internet_connecton_for_location));
			return;
		}

		// show progress dialog
		try {
			progressDialog = ProgressDialog.show(this,
					"Searching for matching locations", "Please wait...");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// get the name of the location
		EditText et = (EditText) findViewById(R.id.editLocation);
		// The raw field text is sent as it is, including an empty string.
		String location = et.getText().toString();
		AppUtils.logDebug("findMatchingLocations, Calling FindMatchingLocationsTask");
		// The task receives the progress dialog, which locationSearchListener dismisses when the
		// results arrive.
		new FindLocationsTask(progressDialog, location, locationSearchListener, "SelectLocationActivity.findMatchingLocations").execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			searchLocations();
			break;
		case R.id.btnOk:
			try {
				Intent i = getIntent();

				if (addToMyLocations) {
					AppUtils.logDebug("Adding to my locations...");
					// check if such a location already exists
					if (MyLocation.locations.hasLocation(selectedLocation.locationName)) {
						AppUtils.showToast(this, getResources().getString(R.string.msg_location_already_exists));
						setOkButtonHidden(true);
						CounterHolder.counter = 0;
						setResult(Activity.RESULT_CANCELED, i);
					}
					// add location
					else {
						// The list receives a new LocationData built from selectedLocation, not
						// the static object itself.
						MyLocation.locations.addLocation(new LocationData(selectedLocation));
						ManualLocationStore.saveLocations(MyLocation.locations);
						
						// The caller receives the chosen name in the "selectedLocation" extra.
						i.putExtra("selectedLocation", selectedLocation.locationName);
						CounterHolder.counter = -1;
						setResult(Activity.RESULT_OK, i);

						// get weather updates
						if (NetworkUtils.isNetworkConnected(activityContext)) {
							// Takes the last index as the new entry's index; with four saved
							// locations after the add, the request goes to index 3.
							int newLocationIndex = MyLocation.locations.getCount() - 1;
							AppUtils.logDebug("Requesting weather update for location "	+ newLocationIndex);
							// This spinner is stored in progressDialog so that
							// weatherUpdateListener can dismiss it.
							progressDialog = new ProgressDialog(activityContext, AlertDialog.THEME_HOLO_LIGHT);
							progressDialog.setMessage(getResources().getString(R.string.msg_please_wait));
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.show();
							WeatherUtilities.requestWeatherData(weatherUpdateListener, newLocationIndex, "SelectLocation");
						}
					}
				} else {
					CounterHolder.counter = -1;
					setResult(Activity.RESULT_OK, i);

					AppUtils.logDebug("Updating myManualLocation(0) and saving");
					AppUtils.logDebug("=======> Adding manualLocation, timezone = " + selectedLocation.timezone
							+ "/" + selectedLocation.timezoneOffset
							+ "/" + selectedLocation.timezoneShort);

					// Entry 0 is overwritten in place with the pick, and then the whole list is
					// saved.
					MyLocation.locations.getLocation(0).copyFrom(selectedLocation);
					ManualLocationStore.saveLocations(MyLocation.locations);

					if (NetworkUtils.isNetworkConnected(activityContext)) {
						// Weather is requested for index 0, so in this branch the notification
						// sound can play.
						WeatherUtilities.requestWeatherData(weatherUpdateListener, 0, "SelectLocation");
					}
				}

				// update all widgets
				if (AppGlobals.updater != null) {
					AppGlobals.updater.updateAllWidgets();
				}

				// Reached on every OK path that throws no exception, including the duplicate case.
				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}

	}

}
