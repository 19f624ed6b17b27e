// Stand-in for the Google Maps add-on (not served by any registry): follows the phone's fixes from
// LocationManager and runs a task on the first one.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private GeoPoint myLocation = null;
    private Runnable firstFixTask = null;

    /**
     * The mapView argument is ignored in this stub, so fixes never redraw any map, unlike the
     * add-on, whose overlay draws the location on that view.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        return true;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    public boolean runOnFirstFix(Runnable task) {
        if (myLocation != null) {
            task.run();
            return true;
        }
        firstFixTask = task;
        return false;
    }

    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
                (int) Math.round(location.getLongitude() * 1E6));
        if (firstFixTask != null) {
            Runnable task = firstFixTask;
            firstFixTask = null;
            task.run();
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
