package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

/**
 * Receives location fixes for the tracker, prefers GPS over fallback providers and drops GPS fixes
 * that barely moved.
 */
final class CellTrackerLocationListener implements LocationListener {
	
	final CellTracker tracker;
	
	// Cache this, because trig
	private double cosLatScale = 0.0;

	CellTrackerLocationListener(CellTracker tracker_) {
		tracker = tracker_;
	}

	public final void onLocationChanged(Location currentLocation) {
		String provider = currentLocation.getProvider();
		boolean preferredProvider = (provider.compareTo(LocationManager.GPS_PROVIDER) == 0);
		
		Bundle extra = currentLocation.getExtras();
		// Cleared on every fix so a fix without extras never keeps the previous network type or
		// source.
		tracker.networkLocationType = tracker.networkLocationSource = null;
		if (extra != null) {
			if (extra.size() > 0) {
				tracker.travelState = extra.getString("travelState");
				if (tracker.travelState != null) {
					tracker.logLocationExtras("travelState " + tracker.travelState);
				}
				tracker.satellitesUsed = extra.getInt("satellites");
				tracker.networkLocationType  = extra.getString("networkLocationType");
				tracker.networkLocationSource = extra.getString("networkLocationSource");
				if (tracker.networkLocationType == null)
					tracker.wifiLocation = false;
				else
					tracker.wifiLocation = (tracker.networkLocationType.compareTo("wifi") == 0);
			}
		} else {
			tracker.logLocationExtras("EXTRA BUNDLE for Provider " + provider + " is NULL");
		}
		
    	
		tracker.lastUpdateTime = System.currentTimeMillis();
    	// A non-GPS fix within 100000 ms (100 s) of the last GPS fix time is dropped, so a
    	// fallback never replaces a fresh GPS position.
    	if (!preferredProvider && tracker.gpsFix && tracker.lastUpdateTime < (tracker.fixTime + 100000L)) { // ignore fallback if recent preferred fix
    		tracker.printOut("Got fallback update soon after preferred update, ignoring");
    		return;
    	}
		tracker.locationProvider = provider;
		tracker.gpsFix = preferredProvider;
		tracker.fixTime = currentLocation.getTime();
		tracker.latitude = currentLocation.getLatitude();
		tracker.longitude = currentLocation.getLongitude();
		// Micro-degrees as int: 51.5000004 becomes 51500000, the form GeoPoint takes.
		tracker.latitudeE6 = (int) Math.round(tracker.latitude * 1.0e6);
		tracker.longitudeE6 = (int) Math.round(tracker.longitude * 1.0e6);
		
		// Only a GPS fix moves the start point; a fallback fix sets it only when none exists yet.
		if (tracker.gpsFix || tracker.startPoint == null) { // new starting point
			tracker.startPoint = new GeoPoint(tracker.latitudeE6, tracker.longitudeE6);
		}
		// Round coordinates to micro-degree precision
		tracker.latitude  = tracker.latitudeE6 / 1.0e6;
		tracker.longitude = tracker.longitudeE6 / 1.0e6;
		
		tracker.altitude = currentLocation.getAltitude();
		tracker.accuracy  = currentLocation.getAccuracy();
		tracker.speed  = currentLocation.getSpeed();
		tracker.bearing  = currentLocation.getBearing();
		// Trim size
		tracker.speed = (float) ((double) ((Math.round(tracker.speed * 1000)) / 1000.0));
		// Speed keeps three decimals and bearing one, e.g. 12.34567 becomes 12.346 and 123.45
		// becomes 123.5.
		tracker.bearing = (float) ((double) ((Math.round(tracker.bearing * 10)) / 10.0));
		if (tracker.gpsFix) {
			String positionData = "GPS LL " + tracker.fixTime + " " + tracker.latitude + " "
					+ tracker.longitude + " " + tracker.altitude  + " " + tracker.accuracy  + " " + tracker.speed  + " " + tracker.bearing;
			if (tracker.gpsWriteEnabled && tracker.gpsLog != null) {
				tracker.writeToGps(positionData + "\n");
			}
			// A zero coordinate counts as no previous GPS fix, which onProviderDisabled restores.
			if (tracker.lastGpsLatitude != 0 && tracker.lastGpsLongitude != 0) {
				double lat2 = tracker.latitude;
				double long2 = tracker.longitude;
				/*
				 * 0.000,001 degrees = 0.111 m at equator
				 * 0.000,01 degrees = 1.11 m at equator
				 * 0.000,1 degrees = 11.1 m at equator
				 * 0.001 degrees = 111 m at equator
				 * 0.01 degrees = 1.11 km at equator
				 */

				if (cosLatScale == 0.0)
					cosLatScale = Math.cos(toRadians(tracker.lastGpsLatitude + lat2) / 2.0);
				double diffLat = (lat2 - tracker.lastGpsLatitude);
				// cosLatScale is computed once from the first pair of fixes and then reused, so it
				// stays fixed for later latitudes.
				double diffLong = (long2 - tracker.lastGpsLongitude) * cosLatScale;
				// Flat-earth distance in metres; 0.001 degrees of latitude gives about 111 m with
				// radius 6371007 m.
				tracker.distanceFromLastGps = toRadians(Math.sqrt(diffLat * diffLat + diffLong
						* diffLong))
						* 6371007.0;
				if (tracker.distanceFromLastGps < tracker.accuracy) {
					// good enough, deleting duplicate fix
					tracker.duplicateFixCount++;
					// Up to 10 fixes in a row inside the accuracy radius are skipped after a GPS
					// fix; the 11th is kept and resets the count.
					if (tracker.duplicateFixCount <= 10 && tracker.lastFixWasGps) {
						return; // skip duplicate fix
					}
				}
			}
			tracker.lastGpsLatitude = tracker.latitude;
			tracker.lastGpsLongitude = tracker.longitude;
			tracker.duplicateFixCount = 0;
		} else {
			String providerName = "NETWORK";
			if (tracker.networkLocationType != null) providerName = tracker.networkLocationType.toUpperCase();
			tracker.logNetworkFix(providerName + " " + tracker.latitude + " "
					+ tracker.longitude + " R " + tracker.accuracy  + " dT " + (tracker.fixTime - tracker.lastUpdateTime));
		}
		tracker.lastFixWasGps = tracker.gpsFix;
		
		tracker.updateMapStatus();
		
		tracker.setHttpMmapParmeters(true);
		tracker.createNewHttpPostMmapRunner(false);
		
		if (tracker.cellWriteEnabled && tracker.cellLog != null) {
			// Cell log mode: 4 for GPS, 5 for wifi network fix, 6 for any other fix.
			int writeMode = 6;
			if (tracker.gpsFix) {
				writeMode = 4;
			} else if (tracker.wifiLocation) {
				writeMode = 5;
			}
			tracker.writeToCell(writeMode);
		}
		if (tracker.followLocation) {
			tracker.onLocationUpdate(); 
		}
	}

	// Converts an angle in degrees to radians
	private static double toRadians(double degrees) {
		return 3.141592653589793 * degrees / 180.0;
	}

	public final void onProviderDisabled(String provider) {
		tracker.logProviderEvent(provider + " disabled");
		tracker.locationProvider = "none";
		// Zeros also mark the last GPS position as unset, so the next GPS fix is never treated as
		// a duplicate.
		tracker.latitude = 0.0;
		tracker.longitude = 0.0;
		tracker.altitude = 0.0;
		tracker.lastGpsLatitude = 0.0;
		tracker.lastGpsLongitude = 0.0;
		tracker.accuracy = 0.0f;
		tracker.speed = 0.0f;
		tracker.bearing = 0.0f;
		tracker.fixTime = 0L;
		tracker.clearLocationStatus();
	}

	public final void onProviderEnabled(String provider) {
		tracker.logProviderEvent(provider + " enabled");
	}

	public final void onStatusChanged(String provider, int status, Bundle extras) {
		tracker.logProviderEvent(provider + " status: " + tracker.getLocationProviderStatus(status) + " " + status);
	}

}
