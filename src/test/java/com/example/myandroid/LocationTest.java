/*
 * Feeds location fixes, GPS status events and NMEA sentences to a started CellTracker. It then
 * checks rows 4 and 5, the map view, the GPS and cell logs and the fields that filter fixes. Fixes
 * go in through Phone.deliver, which also runs the main looper, and each fix from Phone.fix is
 * stamped 20 seconds after the one before. GPS status and NMEA events go through the
 * GpsPhoneLocationManager shadow extracted from the application's location service.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;

    /**
     * The application's location service; the tests switch providers on and off through its
     * shadow.
     */
    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Counts how often an item occurs; used to count the cell log rows of one source.
     */
    private static int count(List<String> list, String item) {
        return Collections.frequency(list, item);
    }

    @Test
    public void gpsFixFillsRowsFourAndFiveAndBothLogsAndRecentresTheMap() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        Phone.deliver(Phone.fix(GPS, 47.6097, -122.3331, 8));
        // Row 4 shows coordinates with five decimals.
        assertTrue(Phone.row(tracker, 4), Phone.row(tracker, 4).startsWith("GPS 47.60970 -122.33310 "));
        assertEquals("R 8  ", Phone.row(tracker, 5));
        // The timestamp differs on each run, so only its digits are matched.
        assertTrue(Phone.log("gps").get(0), Phone.log("gps").get(0).matches("GPS LL \\d+ 47.6097 -122.3331 0.0 8.0 0.0 0.0"));
        // Source 4 marks a logged GPS fix.
        assertEquals("4", Phone.sources().get(Phone.sources().size() - 1));
        Phone.deliver(Phone.fix(GPS, 47.62, -122.35, 8));
        // Centring starts on, so the map follows the fix; GeoPoint holds microdegrees, so 47.62
        // becomes 47620000.
        assertEquals(new GeoPoint(47620000, -122350000), tracker.mapView.getMapCenter());
        // Turns centring off, so the next fix leaves the centre where it was.
        Phone.click(tracker, R.id.menuCenter);
        Phone.deliver(Phone.fix(GPS, 47.63, -122.35, 8));
        assertEquals(new GeoPoint(47620000, -122350000), tracker.mapView.getMapCenter());
    }

    @Test
    public void firstFixCentresTheMapAtTheSavedZoom() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // A coarse 900 m network fix still counts as the first fix, so it centres the map.
        Phone.deliver(Phone.fix(LocationManager.NETWORK_PROVIDER, 47.6, -122.3, 900));
        assertEquals(new GeoPoint(47600000, -122300000), tracker.mapView.getMapCenter());
        // Zoom 16 and satellite mode come from the settings, which start with satellite on.
        assertEquals(16, tracker.mapView.getZoomLevel());
        assertTrue(tracker.mapView.isSatellite());
    }

    @Test
    public void fixesInsideTheAccuracyAreDroppedTenTimesAndAfterProviderLossNot() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // This first fix has an accuracy of 500 m, and the later fixes fall inside it.
        Phone.deliver(Phone.fix(GPS, 47.6, -122.3, 500));
        // each fix is far enough from the last for the phone, but inside the first fix's accuracy
        for (int i = 1; i <= 10; i++) {
            // Odd fixes lie 0.0015 degrees south of 47.6 and even ones as far north, about 170 m
            // from it and 0.003 degrees from each other.
            Phone.deliver(Phone.fix(GPS, 47.6 + (i % 2 == 0 ? 0.0015 : -0.0015), -122.3, 500));
        }
        // All ten are counted as dropped, and none is logged after the first fix.
        assertEquals(10, tracker.ghostCount);
        assertEquals(1, count(Phone.sources(), "4"));
        // 47.5985 is the same spot as the odd fixes, yet after ten drops this one is taken and the
        // count restarts.
        Phone.deliver(Phone.fix(GPS, 47.5985, -122.3, 500));
        assertEquals(0, tracker.ghostCount);
        assertEquals(2, count(Phone.sources(), "4"));

        shadowOf(locationManager()).setProviderEnabled(GPS, false);
        // The looper must run for the provider change to reach the tracker.
        Phone.idle();
        assertEquals("none", tracker.provider);
        shadowOf(locationManager()).setProviderEnabled(GPS, true);
        // This fix is at the first fix's spot, inside its accuracy, yet it is logged because the
        // provider was lost in between.
        Phone.deliver(Phone.fix(GPS, 47.6, -122.3, 500));
        assertEquals(3, count(Phone.sources(), "4"));
    }

    @Test
    public void wifiFixLogsSourceFiveUntilAGpsFixAndLaterNetworkFixesAreIgnored() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        Location wifi = Phone.fix(LocationManager.NETWORK_PROVIDER, 47.61, -122.33, 40);
        Bundle extras = new Bundle();
        // This extra marks the network fix as a Wi-Fi one.
        extras.putString("networkLocationType", "wifi");
        wifi.setExtras(extras);
        Phone.deliver(wifi);
        assertTrue(Phone.row(tracker, 4), Phone.row(tracker, 4).startsWith("WIFI 47.61000 -122.33000 "));
        assertEquals("5", Phone.sources().get(Phone.sources().size() - 1));
        // Once a GPS fix has arrived, the 900 m network fix that follows changes neither the
        // provider nor the log.
        Phone.deliver(Phone.fix(GPS, 47.6097, -122.3331, 8));
        Phone.deliver(Phone.fix(LocationManager.NETWORK_PROVIDER, 47.5, -122.2, 900));
        assertEquals("gps", tracker.provider);
        assertEquals(1, count(Phone.sources(), "5"));
        // The ignored network fix adds no row with source 6.
        assertEquals(0, count(Phone.sources(), "6"));
    }

    @Test
    public void gpsStatusGivesFirstFixTimeAndSatellitesInRowFiveAndTheLog() throws Exception {
        ActivityController<CellTracker> controller = Phone.start(Phone.gsm(7033, 17811));
        CellTracker tracker = controller.get();
        // The shadow installed for LocationManager, which lets the test play the GPS engine.
        GpsPhoneLocationManager gps = Shadow.extract(locationManager());
        GnssStatus none = new GnssStatus.Builder().build();
        gps.sendGpsEvent(GpsStatus.GPS_EVENT_STARTED, none, 0);
        // The first-fix time is in milliseconds; 12345 is logged as 12.345 sec.
        gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, none, 12345);
        // Arguments are constellation, PRN, SNR, elevation and azimuth, then the ephemeris,
        // almanac and used-in-fix flags. The first two satellites are used in the fix, so row 5
        // shows 2/3.
        GnssStatus sats = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 22.5f, 8, 300, false, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 21, 9, 60, 5, false, false, false, false, 0, false, 0)
                .build();
        gps.sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS, sats, 12345);
        assertEquals(12345, tracker.timeToFirstFix);
        assertTrue(Phone.row(tracker, 5), Phone.row(tracker, 5).startsWith(" S 2/3 "));
        // A is the almanac flag, E the ephemeris flag and U the used-in-fix flag; an SNR of 22.5
        // keeps its decimal while whole SNRs print without one.
        assertEquals(Phone.log("gps").subList(0, 6), Arrays.asList(
                "GPS Status Listener STARTED",
                "GPS SL TimetoFirstFix 12.345 sec",
                "GPS SL List of 3 satellites (2 used in fix):",
                "GPS PRN  5 A=Y E=Y U=Y SNR 35 azi  90.0 ele 45.0",
                "GPS PRN 12 A=Y E=N U=Y SNR 22.5 azi 300.0 ele  8.0",
                "GPS PRN 21 A=N E=N U=N SNR  9 azi   5.0 ele 60.0"));
        gps.sendGpsEvent(GpsStatus.GPS_EVENT_STOPPED, none, 0);
        // Stopping clears the first-fix time to -1 and the satellite count to 0.
        assertEquals(-1, tracker.timeToFirstFix);
        assertEquals(0, tracker.trackedSats);
        // GPS logging turned off: the paused app hears the GPS engine no more, and again once resumed
        Phone.click(tracker, R.id.menuGps);
        controller.pause();
        // With GPS logging off and the activity paused, this event leaves the first-fix time
        // unchanged.
        gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, none, 999);
        assertEquals(-1, tracker.timeToFirstFix);
        controller.resume();
        // After resume, the same event is heard again.
        gps.sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX, none, 999);
        assertEquals(999, tracker.timeToFirstFix);
    }

    @Test
    public void nmeaSentencesAreLoggedOnlyWhileNmeaLoggingIsOn() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        GpsPhoneLocationManager gps = Shadow.extract(locationManager());
        // NMEA logging starts on, so this sentence is logged with its timestamp and without its
        // trailing CR LF.
        gps.sendNmea(1000L, "$GPGGA,1\r\n");
        // The click turns NMEA logging off, so the second sentence is not logged.
        assertFalse(Phone.click(tracker, R.id.menuNmea).isChecked());
        gps.sendNmea(2000L, "$GPGGA,2\r\n");
        assertEquals(Collections.singletonList("NMEA 1000 $GPGGA,1 "), Phone.log("gps"));
    }
}
