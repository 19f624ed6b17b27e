/*
 * Applies the tracker's satellite setting, animates the map to the overlay's location, forces the
 * configured zoom and preloads the map.
 */
package com.example.myandroid;

final class FirstLocationTask implements Runnable {
	final CellTracker tracker;
	
	FirstLocationTask(CellTracker tracker_) {
		tracker = tracker_;
	}

	public final void run() {
		tracker.mapView.setSatellite(tracker.satellite);
		tracker.mapController.animateTo(tracker.locationOverlay.getMyLocation());

		tracker.currentZoom = tracker.mapView.getZoomLevel();
		if (tracker.currentZoom != tracker.zoom) {
			tracker.mapController.setZoom(tracker.zoom);
    		CellTracker.logDebug("onFirstLocation: adjusting zoom " + tracker.currentZoom + " -> " + tracker.zoom);
    		// Keeps currentZoom equal to the zoom just set.
    		tracker.currentZoom = tracker.zoom;
		}

		tracker.mapView.preLoad();
	}
}
