/*
 * Tracks the device position and keeps the first entry of a shared location list in step with it.
 * The constructor loads saved locations, ensures at least one entry, then calls setUseMyLocation.
 * That call either connects a Google Play services client, whose fused updates arrive in
 * onLocationChanged, or starts MyLocationListener plus a one-shot LocationRequester whose fix goes
 * to locationListener. Accepted fixes from either path reach processAutoLocation, which
 * reverse-geocodes through setDynamicLocationData, rewrites entry 0, broadcasts the app's
 * location-updated action when the place name changes, and saves the list. Most state is static,
 * so each new instance resets the shared context, callback, accuracy flag and list.
 */
package com.zalrotra.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.GmtOffsetFormatter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.TimeZone;

/**
 * Each instance is its own Play services connection callback, failure listener and fused-location
 * listener, so the client it builds reports back here.
 */
public final class MyLocation implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Stopped and cleared whenever locationListener receives a fix.
	 */
	private static LocationRequester finder = null;

	/**
	 * Static because the static setDynamicLocationData needs it; every construction overwrites it.
	 */
	private static Context mContext = null;
	/**
	 * Set together with lastLocation in processAutoLocation to every non-null fix processed.
	 */
	public static Location currentLocation = null;
	/**
	 * Reference fix that locationListener compares new fixes against; null until the first fix is
	 * processed.
	 */
	public static Location lastLocation = null;
	/**
	 * Mirrors the last value given to setUseMyLocation; setLocationUpdateParams only touches live
	 * listening while it is true.
	 */
	public static boolean useMyLocation = false;
	/**
	 * Passed on to MyLocationListener when it is created and replaced by setLocationUpdateParams.
	 */
	private static int refreshMinutes = 30;
	private static int refreshDistance = 3;
	/**
	 * Every assignment in this class sets it false, so updateLocationRequest chooses balanced
	 * power priority.
	 */
	private static boolean highAccuracy = false;
	/**
	 * Entry 0 is the auto-detected place that setDynamicLocationData rewrites; the constructor
	 * leaves at least one entry.
	 */
	public static LocationList locations = null;
	/**
	 * Set only by requestLocation on the fallback path, and invoked by locationListener after it
	 * accepts a better fix.
	 */
	private static LocationCallback externalCallback = null;

	/**
	 * Created once, on the first legacy start, and reused by later starts, stops and parameter
	 * changes.
	 */
	private static MyLocationListener legacyListener = null;

	/**
	 * Compared case-insensitively with each new place name to decide whether the location changed;
	 * seeded from saved entry 0.
	 */
	public static String lastLocationName = "";
	/**
	 * Coordinates of the last fused fix processed, starting at 0,0; an exact repeat is dropped in
	 * onLocationChanged.
	 */
	private static double lastLatitude = 0;
	private static double lastLongitude = 0;

	private Intent intent = null;
	private PendingIntent pendingIntent = null;

	/**
	 * Built once and reused; setUseMyLocation connects and disconnects the same client.
	 */
	private GoogleApiClient apiClient = null;
	/**
	 * Created on the first Play services start and kept, so onConnected always registers with the
	 * same configured request.
	 */
	private LocationRequest locationRequest = null;

	/**
	 * 1000 × 60 × 15 = 900,000 ms.
	 */
	private final int intervalMs = 1000 * 60 * 15;
	/**
	 * 1000 × 60 = 60,000 ms.
	 */
	private final int fastestIntervalMs = 1000 * 60;
	private final int smallestDisplacement = 70; // meters

	/**
	 * Created lazily by requestLocation when Play services are missing.
	 */
	QuickLocationRequester fallbackLocator = null;

	final boolean debugMode = false;

	public MyLocation(Context context) {
		mContext = context;
		externalCallback = null;
		highAccuracy = false;

		AppHolder.getAppInterface()
				.logMessage("[loc] ---------------------------------------------------------------");
		AppHolder.getAppInterface().logMessage("[loc] Creating myLocation object");

		locations = new LocationList();
		// load locations from xml
		AppHolder.getAppInterface().logMessage("[loc] Loading locations from xml");
		// The store receives the fresh list and its returned list replaces it.
		locations = ManualLocationStore.loadLocations(locations, "MyLocation");
		// An empty store gets a default entry so setDynamicLocationData can always write entry 0.
		if (locations.getCount() == 0) {
			AppHolder
					.getAppInterface()
					.logMessage("[loc] No locations loaded, adding default location.");
			locations.addLocation(new LocationData());
		} else {
			// Seeding the name means a first fix in the saved place does not count as a change or
			// trigger a broadcast.
			lastLocationName = locations.getLocation(0).locationName;
		}

		useMyLocation = AppHolder.getAppInterface().usesMyLocation();
		// Starts or stops listening according to the stored preference.
		setUseMyLocation(useMyLocation, "MyLocation.onCreate");

	}

	/**
	 * Checked on every call rather than cached, so starting, stopping and requesting each choose
	 * their path afresh.
	 */
	private boolean isPlayServicesAvailable() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mContext);
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Linear match on locationSearchId; returns 0 both for a match at the first entry and when
	 * nothing matches.
	 */
	public static int indexOf(final LocationData loc) {
		for (int i = 0; i < locations.getCount(); i++) {
			if (locations.getLocation(i).locationSearchId.equals(loc.locationSearchId)) {
				return i;
			}
		}
		return 0;
	}

	public final void setUseMyLocation(boolean value, String caller) {
		AppHolder.getAppInterface().logMessage(
				"[loc] MyLocation.setUseMyLocation, called from " + caller);
		// The flag is stored before the screen check, so a start skipped while the screen is off
		// still leaves useMyLocation true.
		useMyLocation = value;

		if (useMyLocation) {
			AppHolder.getAppInterface().logMessage("[loc] Starting listening");

			PowerManager powerManager = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = powerManager.isScreenOn();

			// With the screen off the method returns here, and nothing is registered until it is
			// called again.
			if (!isScreenOn || !useMyLocation) {
				return;
			}

			AppHolder.getAppInterface().logMessage("[loc] MyLocation.startListening");
			if (isPlayServicesAvailable()) {
				// Keeping the request across calls means its settings persist between starts.
				if (locationRequest == null) {
					locationRequest = new LocationRequest();
					updateLocationRequest();
				} else {
					AppHolder.getAppInterface().logMessage(
							"[loc] location request is not null, not creating");
				}

				if (apiClient == null) {
					apiClient = new GoogleApiClient.Builder(mContext).addApi(
							LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this).build();
				} else {
					AppHolder
							.getAppInterface()
							.logMessage("[loc] google api client is not null, not ecreating");
				}

				// Avoids a second connect; updates are registered later in onConnected once the
				// connection completes.
				if (apiClient.isConnected() || apiClient.isConnecting()) {
					AppHolder.getAppInterface().logMessage(
							"[loc] api client connected or connecting");
				} else {
					apiClient.connect();
				}
			} else {
				AppHolder
						.getAppInterface()
						.logMessage("[loc] --- Using old location provider !!!!!!!!!!");
				AppHolder
						.getAppInterface()
						.logMessage("[loc] --- registering location listener");
				// Legacy path: a continuous listener that broadcasts changes, plus a one-shot
				// request that feeds locationListener.
				try {
					if (legacyListener == null) {
						AppHolder.getAppInterface().logMessage("[loc] creating listener");
						legacyListener = new MyLocationListener(mContext,
								highAccuracy, refreshMinutes, refreshDistance);
					}

					AppHolder.getAppInterface().logMessage("[loc] start listening");
					legacyListener
							.startListening("MyLocation.registerLocationListener");

					// Its fix goes through locationListener, which decides whether it beats
					// lastLocation.
					LocationRequester requester = new LocationRequester();
					requester.requestLocation(mContext, locationListener);

				} catch (Exception e) {
					AppHolder
							.getAppInterface()
							.logMessage("[loc] Error registering location listener, "
									+ e.getMessage());
				}
			}
		} else {
			AppHolder.getAppInterface().logMessage("[loc] Stop listening");

			// Stopping picks its path by current availability, the same test used when starting.
			if (isPlayServicesAvailable()) {
				if (apiClient != null) {
					AppHolder
							.getAppInterface()
							.logMessage("[loc] Google play services, stopListening");
					try {
						if (apiClient != null && apiClient.isConnected()) {
							// unregister location listener
							LocationServices.FusedLocationApi
									.removeLocationUpdates(apiClient, this);
						}
						// A client still connecting is disconnected too, so onConnected registers
						// no updates later; setUseMyLocation(true) connects it again.
						apiClient.disconnect();
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
			} else {
				AppHolder.getAppInterface().logMessage("[loc] MyLocation.stopListening");
				try {
					// The listener exists only if a legacy start ran before.
					if (legacyListener != null) {
						legacyListener
								.stopListening("MyLocation.unregisterLocationListener");
					}
				} catch (Exception e) {
					AppHolder.getAppInterface().logMessage(
							e.getStackTrace().toString());
				}
			}
		}
	}

	/**
	 * Uses only the fixed interval and displacement fields, not refreshMinutes or refreshDistance;
	 * priority depends only on highAccuracy.
	 */
	private void updateLocationRequest() {
		try {
			// set the interval for your required location update (15 minutes)
			locationRequest.setInterval(intervalMs);

			// set the fastest interval when other apps are fetching location
			// updates (1 minute)
			locationRequest.setFastestInterval(fastestIntervalMs);

			// set the minimum distance for location update to 70m
			locationRequest.setSmallestDisplacement(smallestDisplacement);

			// set priority based on location accuracy setting
			if (highAccuracy) {
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			} else {
				locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			}
		} catch (Exception e) {
			AppHolder.getAppInterface().logMessage(e.getStackTrace().toString());
		}
	}

	/**
	 * Stores the new values and forces normal accuracy; live listening is reconfigured only while
	 * useMyLocation is true.
	 */
	public final void setLocationUpdateParams(int minutes, int distance) {
		try {
			highAccuracy = false;
			refreshMinutes = minutes;
			refreshDistance = distance;
			if (useMyLocation) {
				if (isPlayServicesAvailable()) {
					updateLocationRequest();
				} else {
					AppHolder
							.getAppInterface()
							.logMessage("[loc] --- Using old location provider (slupdp) !!!!!!!!!!");
					// The legacy listener stops, takes the new values and registers again.
					legacyListener.setLocationUpdateParams(minutes, distance);
				}
			}
		} catch (Exception e) {
			AppHolder.getAppInterface().logMessage(e.getStackTrace().toString());
		}
	}

	/**
	 * A null fix is ignored. The position is recorded even offline, but geocoding and saving need
	 * a network connection.
	 */
	private void processAutoLocation(Location location) {
		if (location != null) {
			AppHolder.getAppInterface().logMessage(
					"[loc] processAutoLocation, location = "
							+ location.getLatitude() + ","
							+ location.getLongitude());
			lastLocation = location;

			currentLocation = location;
			if (!NetworkUtils.isNetworkConnected(mContext)) {
				AppHolder.getAppInterface().logMessage(
						"[loc] No internet connection... Location not updated.");
			} else {
				try {
					// try to set location data if location is different
					boolean locationIsDifferent = setDynamicLocationData(location);
					if (locationIsDifferent) {
						// The list is saved only when the place name changed.
						ManualLocationStore.saveLocations(locations);
					} else {
						AppHolder
								.getAppInterface()
								.logMessage("[loc] not broadcasting location update message...");
					}
				} catch (Exception e) {
					AppHolder.getAppInterface().logMessage(
							e.getStackTrace().toString());
				}
			}
		}
	}

	/**
	 * Receives one-shot fixes from the legacy and fallback requesters and accepts one only if it
	 * beats lastLocation.
	 */
	private LocationCallback locationListener = new LocationCallback() {

		@Override
		public final void onLocation(Location location) {
			try {
				// Stops the pending requester so it delivers no further fixes.
				if (finder != null) {
					finder.stopUpdates();
				}
				finder = null;

				AppHolder.getAppInterface().logMessage(
						"[loc] Got location, " + location.getLatitude() + ", "
								+ location.getLongitude());

				if (location == null) {
					return;
				}

				boolean isBetter = false;
				try {
					AppHolder.getAppInterface().logMessage(
							"[loc] lastLocation = "
									+ location.getLatitude() + ", "
									+ location.getLongitude());
					// With no previous fix the first one is accepted.
					if (lastLocation == null) {
						isBetter = true;
					} else {
						// A fix at exactly the same coordinates leaves isBetter false and only
						// clears the pending flag.
						if ((location.getLatitude() != lastLocation
								.getLatitude())
								|| (location.getLongitude() != lastLocation
										.getLongitude())) {
							long timeDelta = location.getTime()
									- lastLocation.getTime();
							// 1000 × 120 = 120,000 ms, two minutes. A fix three minutes newer is
							// accepted whatever its accuracy; one three minutes older is rejected.
							boolean isSignificantlyNewer = timeDelta > 1000 * 120;
							boolean isSignificantlyOlder = timeDelta < -1000 * 120;
							boolean isNewer = timeDelta > 0;

							if (isSignificantlyNewer) {
								isBetter = true;
							} else if (isSignificantlyOlder) {
								isBetter = false;
							} else {
								// Accuracy difference in metres, truncated to int. Example: new 50
								// m against last 40 m gives 10, so the fix is less accurate; it is
								// still accepted if newer, from the same provider and not more
								// than 200 m worse.
								int accuracyDelta = (int) (location
										.getAccuracy() - lastLocation
										.getAccuracy());
								boolean isLessAccurate = accuracyDelta > 0;
								boolean isMoreAccurate = accuracyDelta < 0;
								boolean isSignificantlyLessAccurate = accuracyDelta > 200;

								String provider = location.getProvider();
								String lastProvider = lastLocation.getProvider();
								// Compares providers without failing when either name is null.
								boolean isFromSameProvider = (provider == null) ? lastProvider == null
										: provider.equals(lastProvider);

								if (isMoreAccurate) {
									isBetter = true;
								} else if ((isNewer && !isLessAccurate)
										|| (isNewer
												&& !isSignificantlyLessAccurate && (isFromSameProvider))) {
									isBetter = true;
								}
							}
						}
					}

					// An accepted fix is processed before the external callback sees it.
					if (isBetter) {
						AppHolder
								.getAppInterface()
								.logMessage("[loc] Location received is better. Using this one. ");
						processAutoLocation(location);

						if (externalCallback != null) {
							AppHolder.getAppInterface().logMessage(
									"[loc] Calling external locationResult.gotLocation...");
							externalCallback.onLocation(location);
						}
					} else {
						// A rejected fix clears the pending flag so no update stays marked as in
						// progress.
						AppHolder.getAppInterface().setLocationPending(false);
					}
				} catch (Exception e) {
					AppHolder.getAppInterface().logMessage(
							e.getStackTrace().toString());
				}
			} catch (Exception e) {
				AppHolder.getAppInterface().logMessage(e.getStackTrace().toString());
			}
		}
	};

	/**
	 * With Play services it hands the fused last-known fix straight to the callback, unchecked,
	 * and only when the client is connected and the fix is non-null. Otherwise it stores the
	 * callback and asks QuickLocationRequester, whose fix reaches the callback only if
	 * locationListener accepts it.
	 */
	public final void requestLocation(final LocationCallback callback,
			String caller) {
		AppHolder.getAppInterface().logMessage(
				"[loc] requestLocation, called from " + caller);

		if (isPlayServicesAvailable()) {
			AppHolder
					.getAppInterface()
					.logMessage("[loc] checking mgac and connected");
			if (apiClient == null || !apiClient.isConnected()) {
				return;
			} else {
				AppHolder.getAppInterface().logMessage(
						"[loc] yes - getting last location");
			}

			Location loc = LocationServices.FusedLocationApi
					.getLastLocation(apiClient);
			AppHolder.getAppInterface().logMessage(
					"[loc] last location is "
							+ ((loc == null) ? "null" : "not null"));

			if (loc != null) {
				if (callback != null) {
					AppHolder.getAppInterface().logMessage(
							"[loc] calling lcoation result");
					callback.onLocation(loc);
				}
			}
		} else {
			AppHolder.getAppInterface().logMessage(
					"[loc] google services not available...");
			if (fallbackLocator == null) {
				fallbackLocator = new QuickLocationRequester();
			}

			externalCallback = callback;
			fallbackLocator.requestLocationNow(mContext, locationListener,
					AppHolder.getAppInterface().usesGpsLocation());
		}
	}

	/**
	 * Reverse-geocodes the fix into entry 0 and returns true only when the place name differs from
	 * lastLocationName; every early exit returns false with entry 0 unchanged.
	 */
	private static boolean setDynamicLocationData(Location l) {
		AppHolder.getAppInterface().logMessage("[loc] setDynamicLocationData");

		Boolean locationIsDifferent = false;
		if (l == null) {
			AppHolder.getAppInterface().logMessage(
					"[loc] Location is null, returning false");
			return false;
		}

		try {
			// get best address for the current location
			List<Address> addresses = null;
			// The app's country setting is passed to the geocoder along with the coordinates.
			addresses = GeocodeHelper.findAddresses(mContext,
					l.getLatitude(), l.getLongitude(), AppHolder.getAppInterface()
							.getCountry());

			if (addresses == null) {
				AppHolder.getAppInterface().logMessage(
						"[loc] obtained addresses is null. returning");
				return locationIsDifferent;
			}

			String locationSearchId = AddressFormatter.getSearchId(addresses);
			String locationName = AddressFormatter.getPlaceName(addresses,
					false);
			String fullLocationName = AddressFormatter.getLocationName(
					addresses, false);
			String displayLocationName = AddressFormatter.getLocationName(
					addresses, true);
			String address = "";
			// If no first address line can be read, the address stays empty.
			try {
				address = addresses.get(0).getAddressLine(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			AppHolder.getAppInterface().logMessage(
					"[loc] locationSearchId = " + locationSearchId);

			// Without a place name nothing is written, and the pending flag is not cleared here.
			if (locationName == null) {
				// we must have at least a locationName
				return locationIsDifferent;
			}

			// Cleared once a usable name is found, whether or not it changed.
			AppHolder.getAppInterface().setLocationPending(false);

			// update coordinates
			locations.getLocation(0).latitude = l.getLatitude();
			locations.getLocation(0).longitude = l.getLongitude();

			AppHolder.getAppInterface().logMessage(
					"[loc] lastLocation/new location = "
							+ lastLocationName + "/" + locationName);
			// Case-insensitive, so a name that differs only in letter case counts as the same
			// place.
			if (!lastLocationName.equalsIgnoreCase(locationName)) {
				locationIsDifferent = true;
			} else {
				locationIsDifferent = false;
			}
			if (locations.getLocation(0) == null) {
				AppHolder
						.getAppInterface()
						.logMessage("[loc] ------> locations(0) is null, locationisdifferent is true...");
				locationIsDifferent = true;
			}

			// always update display name
			locations.getLocation(0).displayName = displayLocationName;

			if (locationIsDifferent) {
				AppHolder.getAppInterface().logMessage(
						"[loc] Setting location to " + fullLocationName);

				// set home data
				locations.getLocation(0).locationName = locationName;
				locations.getLocation(0).displayName = displayLocationName;
				locations.getLocation(0).fullLocationName = fullLocationName;
				locations.getLocation(0).locationSearchId = locationSearchId;
				locations.getLocation(0).address = address;

				// The device's offset now, daylight saving included, as hours and minutes.
				int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
				locations.getLocation(0).timezone = GmtOffsetFormatter
						.formatOffset((offsetMinutes < 0 ? "-" : "")
								+ Math.abs(offsetMinutes) / 60 + ":" + Math.abs(offsetMinutes) % 60);
				// Derived from the already formatted timezone text.
				locations.getLocation(0).timezoneOffset = GmtOffsetFormatter
						.formatOffset(locations.getLocation(0).timezone);
				locations.getLocation(0).timezoneShort = "";
				locations.getLocation(0).cwCityId = "";

				// Recording the new name means the next fix in the same place is not broadcast
				// again.
				lastLocationName = locationName;

				AppHolder.getAppInterface().logMessage(
						"[loc] Broadcasting location update message...");
				mContext.sendBroadcast(new Intent(AppHolder.getAppInterface().getLocationUpdatedAction()));
			} else {
				AppHolder
						.getAppInterface()
						.logMessage("[loc] Location received is the same, skipping location broadcast");
			}
		} catch (Exception e) {
			// Any failure is logged and the flag is returned as set so far.
			AppHolder.getAppInterface().logMessage(e.getStackTrace().toString());
		}
		return locationIsDifferent;
	}

	/**
	 * Runs after connect in setUseMyLocation; registers this instance for fused updates with the
	 * stored request.
	 */
	@Override
	public final void onConnected(Bundle bundle) {
		AppHolder.getAppInterface().logMessage("[ful] Google play services connected");

		try {
			AppHolder.getAppInterface().logMessage(
					"[ful] Registering location message receiver");
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
					locationRequest, this);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Only logged; nothing here reconnects the client.
	 */
	@Override
	public final void onConnectionSuspended(int i) {
		AppHolder.getAppInterface().logMessage("[ful] connection suspended");
	}

	/**
	 * Only logged; location stays idle until setUseMyLocation is called again.
	 */
	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult) {
		AppHolder.getAppInterface().logMessage(
				"[ful] connection failed " + connectionResult.toString());
	}

	/**
	 * Fused updates arrive here, are filtered and possibly swapped for a better last-known fix,
	 * then processed.
	 */
	@Override
	public final void onLocationChanged(Location l) {
		if (l != null) {
			AppHolder.getAppInterface().logMessage("[ful] location changed");

			// test if this location received is same
			if ((l.getLatitude() == lastLatitude) && (l.getLongitude() == lastLongitude)) {
				AppHolder.getAppInterface().logMessage(
						"[loc] location received is the same. skipping...");
				return;
			}

			if (AppHolder.getAppInterface().notifiesLocationChanges()) {
				AppHolder.getAppInterface().playLocationChangedSound();
			}

			if (l != null) {
				// Marks an update as in progress; setDynamicLocationData clears it once a place
				// name is found.
				AppHolder.getAppInterface().setLocationPending(true);

				AppHolder.getAppInterface().logMessage(
						"[ful] > detected location is " + l.getLatitude()
								+ "," + l.getLongitude() + ", "
								+ l.getAccuracy());
				// Age of the fix in seconds; used only for logging.
				int timeDelta = (int) ((System.currentTimeMillis() - l
						.getTime()) / 1000);
				AppHolder.getAppInterface().logMessage(
						"[ful] > location time is " + timeDelta);
				AppHolder.getAppInterface().logMessage(
						"[ful] > location accuracy is " + l.getAccuracy());

				// if accuracy > 300m, see if a provider has a more accurate
				// last known location
				if (l.getAccuracy() > 300) {
					AppHolder
							.getAppInterface()
							.logMessage("[ful] > location accuracy is not good, getting last known location");
					l = getBestLocation(l);
				}

				// Stores the coordinates of the fix actually used, which may come from
				// getBestLocation.
				lastLatitude = l.getLatitude();
				lastLongitude = l.getLongitude();

				processAutoLocation(l);
			}
		}
	}

	/**
	 * The first non-null last-known location becomes the best, and later ones replace it only if
	 * both newer and more accurate. Example: detected 400 m at t=100, a provider holds 50 m at
	 * t=90; best becomes that one, and the detected fix is not 100 m better, so the older 50 m fix
	 * is returned.
	 */
	private Location getBestLocation(Location detectedLocation) {
		AppHolder.getAppInterface().logMessage(
				"[loc] > detected location is " + detectedLocation.getLatitude()
						+ "," + detectedLocation.getLongitude() + ", "
						+ detectedLocation.getAccuracy());

		// Compare this one to last known location from the location manager
		try {
			Location bestResult = null;
			float bestAccuracy = Float.MAX_VALUE;
			long bestTime = Long.MIN_VALUE;

			LocationManager lm = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			List<String> matchingProviders = lm.getAllProviders();
			for (String provider : matchingProviders) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					AppHolder.getAppInterface().logMessage(
							"[ful] location: " + location.getLatitude() + ","
									+ location.getLongitude() + ", "
									+ location.getAccuracy());
					float accuracy = location.getAccuracy();
					long time = location.getTime();

					if ((time > bestTime && accuracy < bestAccuracy)) {
						AppHolder.getAppInterface().logMessage(
								"[ful] bestResult = true");
						bestAccuracy = accuracy;
						bestTime = time;
						bestResult = location;
					}

					// prefer the detected location if it is no older and clearly more accurate
					if (detectedLocation.getTime() >= bestTime
							&& (detectedLocation.getAccuracy() + 100 <= bestAccuracy)) {
						AppHolder
								.getAppInterface()
								.logMessage("[ful] > detectedLocation is more accurate, returning");
						bestResult = detectedLocation;
					}
				}
			}

			// With no last-known location from any provider, the detected fix is kept.
			if (bestResult != null) {
				return bestResult;
			} else {
				return detectedLocation;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached after an exception, so any failure falls back to the detected fix.
		return detectedLocation;
	}

}
