/*
 * Reacts to GPS engine events by updating the tracker's satellite counts and time to first fix and
 * redrawing the motion row. When GPS logging is on and a stream is open, it also writes status
 * rows to the GPS log. Start and stop events clear the counts and set time to first fix to -1.
 * Satellite status events count satellites in one pass, then format one aligned row per satellite
 * in a second pass.
 */
package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

final class GpsStatusListener implements GpsStatus.Listener {
	
	final CellTracker tracker;

	GpsStatusListener(CellTracker tracker_) {
		tracker = tracker_;
	}

	public final void onGpsStatusChanged(int status) {
	   	// The status is fetched fresh for each event; passing null lets the manager allocate it.
	   	GpsStatus gpsStatus = tracker.locationManager.getGpsStatus(null);
	   	switch (status) {
	   	case GpsStatus.GPS_EVENT_STARTED:
	   		// Both counts are zeroed before the redraw, so the motion row shows no satellites.
	   		tracker.usedSats = tracker.trackedSats = 0;
	   		CellTracker.resetGpsIdleCount(tracker);
	   		CellTracker.showMotionRow(tracker, false);
	   		// -1 marks that no first fix has happened since the engine started or stopped.
	   		tracker.timeToFirstFix = -1;
			CellTracker.logDebug("GPS Status Listener STARTED");
			if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
				CellTracker.logGpsRow(tracker, "GPS Status Listener STARTED" + "\n");
			}
			break;
	   	case GpsStatus.GPS_EVENT_STOPPED:
	   		tracker.usedSats = tracker.trackedSats = 0;
	   		CellTracker.resetGpsIdleCount(tracker);
	   		CellTracker.showMotionRow(tracker, false);
	   		tracker.timeToFirstFix = -1;
	   		if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
				CellTracker.logGpsRow(tracker, "GPS SL STOPPED" + "\n");
			}
	   		CellTracker.logDebug("GPS SL STOPPED");
	           break;
	   	case GpsStatus.GPS_EVENT_FIRST_FIX:
	   		tracker.timeToFirstFix = gpsStatus.getTimeToFirstFix();
	   		// The value is in milliseconds, so 4500 prints as 4.5 sec.
	   		String loginfo = "GPS SL TimetoFirstFix " + tracker.timeToFirstFix / 1000.0 + " sec";
	   		CellTracker.logDebug(loginfo);
			if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
				CellTracker.logGpsRow(tracker, loginfo + "\n");
			}
	   		break;
	   	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	   		int used = 0;
	   		int almanac = 0;
	   		int ephemeris = 0;
	   		int total = 0;
	   		// The same iterable is walked twice, first for the counts and then for the
	   		// per-satellite rows, so the summary row is logged before the detail rows.
	   		Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
	   		for (GpsSatellite sat : sats) {
	   			if (sat.usedInFix()) used++;
	   			if (sat.hasAlmanac()) almanac++;
	   			if (sat.hasEphemeris()) ephemeris++;
	   			total++;
	   		}
			tracker.trackedSats = total;
	   		tracker.usedSats = used;
	   		
	   		String statuslog = "GPS SL List of " + tracker.trackedSats + " satellites ("
	   		+ used + " used in fix):";
	   		if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
				CellTracker.logGpsRow(tracker, statuslog + "\n");
			}

	   		for (GpsSatellite sat : sats) {
	   			int prn = sat.getPrn();
	   			float snr = sat.getSnr();
	   			float azi = sat.getAzimuth();
	   			float ele = sat.getElevation();
	   			boolean U = sat.usedInFix();
	   			boolean A = sat.hasAlmanac();
	   			boolean E = sat.hasEphemeris();
	   			statuslog = "GPS PRN ";
	   			// Leading spaces pad short values to the width of longer ones. For example,
	   			// azimuth 5.0 gets two spaces, 45.0 one and 145.0 none.
	   			if (prn < 10) statuslog += " ";
	   			statuslog += prn + " A=" + CellTracker.yesNo(A) +
						" E=" + CellTracker.yesNo(E) + " U=" + CellTracker.yesNo(U);
	   			// Whole-number SNRs print without a fraction, e.g. 32.0 as 32; others print as the
	   			// float.
	   			if (CellTracker.isWholeNumber(snr)) {
	   				statuslog += " SNR ";
	   				if (snr < 10) statuslog += " ";
	   				statuslog += (int) snr;
	   			} else {
	   				statuslog += " SNR " + snr;
	   			}
	   			statuslog += " azi ";
	   			if (azi < 10) statuslog += " ";
	   			if (azi < 100) statuslog += " ";
	   			statuslog += azi;
	   			statuslog += " ele ";
	   			if (ele < 10) statuslog += " ";
	   			statuslog += ele;
		   		if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
					CellTracker.logGpsRow(tracker, statuslog + "\n");
				}
	   		}
	   		
	   		// These counts go to the system log at error level, whatever the GPS log switches say.
	   		if (almanac > 0) Log.e("GPS SL ", almanac + " have almanacs!");
	   		if (ephemeris > 0 ) Log.e("GPS SL ", ephemeris + " have ephemeris!");
	   		
	   		// The motion row is redrawn only when either satellite count changes.
	   		if (tracker.trackedSats != tracker.lastSatellitesInView || tracker.usedSats != tracker.lastSatellitesUsed) {
	       		CellTracker.showMotionRow(tracker, false);
	       		tracker.lastSatellitesInView = tracker.trackedSats;
	       		tracker.lastSatellitesUsed = tracker.usedSats;
	   		}
	   		
	           break;
	   	}
	}
}
