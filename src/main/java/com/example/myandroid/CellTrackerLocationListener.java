/*
 * Receives location fixes, filters and rounds them, copies them into the shared tracker fields,
 * and drives logging, map centering, the display rows and a server post. GPS fixes are preferred:
 * a network fix within 100 s of the last GPS fix is dropped. GPS fixes that move less than their
 * reported accuracy are skipped as duplicates, up to ten in a row. Disabling a provider zeroes the
 * stored position, which also tells the next GPS fix that there is no prior point to compare
 * against.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

final class CellTrackerLocationListener implements LocationListener {
	
	final CellTracker tracker;
	
	// Cache this, because trig
	private double cosLatScale = 0.0;

	CellTrackerLocationListener(CellTracker tracker_) {
		tracker = tracker_;
	}

	public final void onLocationChanged(Location currentLocation) {
		String provider = currentLocation.getProvider();
		// The provider name must match exactly; every other provider counts as a fallback.
		boolean preferredProvider = (provider.compareTo(LocationManager.GPS_PROVIDER) == 0);
		
		Bundle extra = currentLocation.getExtras();
		// Cleared on every fix so a fix without extras never keeps the previous network type,
		// source or wifi flag.
		tracker.networkLocationType = tracker.networkLocationSource = null;
		tracker.wifiLocation = false;
		if (extra != null) {
			if (extra.size() > 0) {
				tracker.travelState = extra.getString("travelState");
				if (tracker.travelState != null) {
					CellTracker.logDebug("travelState " + tracker.travelState);
				}
				// Bundle.getInt gives 0 when the extras carry no satellite count.
				tracker.usedSats = extra.getInt("satellites");
				tracker.networkLocationType  = extra.getString("networkLocationType");
				tracker.networkLocationSource = extra.getString("networkLocationSource");
				if (tracker.networkLocationType != null)
					tracker.wifiLocation = (tracker.networkLocationType.compareTo("wifi") == 0);
			}
		} else {
			CellTracker.logDebug("EXTRA BUNDLE for Provider " + provider + " is NULL");
		}
		
    	
		tracker.utcMillis = System.currentTimeMillis();
    	// gpsMillis is the last fix's own time while utcMillis is the device clock. For example, a
    	// network fix arriving 60000 ms after a GPS fix is dropped, and one arriving 100001 ms
    	// after is kept.
    	if (!preferredProvider && tracker.gpsFix && tracker.utcMillis < (tracker.gpsMillis + 100000L)) { // ignore fallback if recent preferred fix
    		CellTracker.logDebug("Got fallback update soon after preferred update, ignoring");
    		return;
    	}
		tracker.provider = provider;
		tracker.gpsFix = preferredProvider;
		tracker.gpsMillis = currentLocation.getTime();
		tracker.phoneLat = currentLocation.getLatitude();
		tracker.phoneLon = currentLocation.getLongitude();
		// For example, latitude 51.5074 gives latE6 51507400. These integers seed the map center
		// and, divided back below, round phoneLat and phoneLon to six decimals.
		tracker.latE6 = (int) Math.round(tracker.phoneLat * 1.0e6);
		tracker.lonE6 = (int) Math.round(tracker.phoneLon * 1.0e6);
		
		// A network fix sets the center only when none exists yet, so it never moves a center set
		// by GPS.
		if (tracker.gpsFix || tracker.mapCenter == null) { // new starting point
			tracker.mapCenter = new GeoPoint(tracker.latE6, tracker.lonE6);
		}
		// Round coordinates to micro-degree precision
		tracker.phoneLat  = tracker.latE6 / 1.0e6;
		tracker.phoneLon = tracker.lonE6 / 1.0e6;
		
		tracker.phoneAlt = currentLocation.getAltitude();
		tracker.accuracy  = currentLocation.getAccuracy();
		tracker.speed  = currentLocation.getSpeed();
		tracker.bearing  = currentLocation.getBearing();
		// Trim size
		tracker.speed = (float) (Math.round(tracker.speed * 1000) / 1000.0);
		tracker.bearing = (float) (Math.round(tracker.bearing * 10) / 10.0);
		if (tracker.gpsFix) {
			String positionData = "GPS LL " + tracker.gpsMillis + " " + tracker.phoneLat + " "
					+ tracker.phoneLon + " " + tracker.phoneAlt  + " " + tracker.accuracy  + " " + tracker.speed  + " " + tracker.bearing;
			if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
				CellTracker.logGpsRow(tracker, positionData + "\n");
			}
			// Zero latitude or longitude means there is no prior GPS point, as after
			// onProviderDisabled, so that fix skips the duplicate check.
			if (tracker.priorLat != 0 && tracker.priorLon != 0) {
				double lat2 = tracker.phoneLat;
				double long2 = tracker.phoneLon;
				/*
				 * 0.000,001 degrees = 0.111 m at equator
				 * 0.000,01 degrees = 1.11 m at equator
				 * 0.000,1 degrees = 11.1 m at equator
				 * 0.001 degrees = 111 m at equator
				 * 0.01 degrees = 1.11 km at equator
				 */

				if (cosLatScale == 0.0)
					cosLatScale = Math.cos(toRadians(tracker.priorLat + lat2) / 2.0);
				// cosLatScale is computed once, from the first pair of compared fixes, and then
				// reused for every later fix. It shrinks longitude differences to their ground
				// length at that latitude.
				double diffLat = (lat2 - tracker.priorLat);
				double diffLong = (long2 - tracker.priorLon) * cosLatScale;
				// This is a flat-earth distance in metres. For example, diffLat 0.0001 and
				// diffLong 0 give about 1.745e-6 rad × 6371007 ≈ 11.1 m, which counts as a
				// duplicate when accuracy is 20 m.
				tracker.deltaR = toRadians(Math.sqrt(diffLat * diffLat + diffLong
						* diffLong))
						* 6371007.0;
				if (tracker.deltaR < tracker.accuracy) {
					// good enough, deleting duplicate fix
					tracker.ghostCount++;
					// At most ten consecutive duplicates are skipped, and only when the previous
					// accepted fix was GPS. The eleventh is accepted and resets the count below.
					if (tracker.ghostCount <= 10 && tracker.lastFixWasGps) {
						return; // skip duplicate fix
					}
				}
			}
			// The prior point moves only on accepted GPS fixes, so each duplicate is measured
			// against the last accepted one.
			tracker.priorLat = tracker.phoneLat;
			tracker.priorLon = tracker.phoneLon;
			tracker.ghostCount = 0;
		} else {
			String providerName = "NETWORK";
			if (tracker.networkLocationType != null) providerName = tracker.networkLocationType.toUpperCase();
			// dT is the fix's own time minus the device clock at receipt, in milliseconds.
			CellTracker.logInfo(providerName + " " + tracker.phoneLat + " "
					+ tracker.phoneLon + " R " + tracker.accuracy  + " dT " + (tracker.gpsMillis - tracker.utcMillis));
		}
		// Set only for accepted fixes, so the next fix's skip rule sees whether this one was GPS.
		tracker.lastFixWasGps = tracker.gpsFix;
		
		CellTracker.showLocationRow(tracker);
		
		CellTracker.showMotionRow(tracker, true);
		tracker.createNewHttpPostMmapRunner(false);
		
		if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
			// Picks the cell log row type: 4 for GPS, 5 for wifi network fixes, 6 for any other
			// network fix.
			int writeMode = 6;
			if (tracker.gpsFix) {
				writeMode = 4;
			} else if (tracker.wifiLocation) {
				writeMode = 5;
			}
			CellTracker.logCellRow(tracker, writeMode);
		}
		if (tracker.centering) {
			tracker.recenterMap(); 
		}
	}

	// Converts an angle in degrees to radians
	private static double toRadians(double degrees) {
		return Math.PI * degrees / 180.0;
	}

	public final void onProviderDisabled(String provider) {
		CellTracker.logWarn(provider + " disabled");
		// Zeroing priorLat and priorLon makes the next GPS fix skip the duplicate check. Setting
		// gpsMillis to 0 ends the window in which fallback fixes are ignored.
		tracker.provider = "none";
		tracker.phoneLat = 0.0;
		tracker.phoneLon = 0.0;
		tracker.phoneAlt = 0.0;
		tracker.priorLat = 0.0;
		tracker.priorLon = 0.0;
		tracker.accuracy = 0.0f;
		tracker.speed = 0.0f;
		tracker.bearing = 0.0f;
		tracker.gpsMillis = 0L;
		CellTracker.resetLocationSpinner(tracker);
	}

	public final void onProviderEnabled(String provider) {
		CellTracker.logWarn(provider + " enabled");
	}

	public final void onStatusChanged(String provider, int status, Bundle extras) {
		CellTracker.logWarn(provider + " status: " + CellTracker.providerStatusName(status) + " " + status);
	}

}
