/*
 * Copies each NMEA sentence, prefixed with its timestamp, into the GPS log when NMEA logging is on
 * and a stream is open, blanking carriage returns.
 */
package com.example.myandroid;

import android.location.GpsStatus;

	final class NmeaListener implements GpsStatus.NmeaListener {

		final CellTracker tracker;

		NmeaListener(CellTracker tracker_) {
			tracker = tracker_;
		}
		
		@Override
		public final void onNmeaReceived(long timestamp, String nmea) {
			String loginfo = "NMEA " + timestamp + " " + nmea;
			if (CellTracker.nmeaWriteEnabled && tracker.gpsStream != null) {
				// nmea already ends with a newline
				CellTracker.logGpsRow(tracker, loginfo.replace('\r', ' '));
			}
		}
		
	}
