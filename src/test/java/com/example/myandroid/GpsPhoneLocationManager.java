package com.example.myandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The location service of a phone that serves the GpsStatus status and NMEA listeners that CellTracker
 * registers, as Android did for apps like it; Robolectric's own shadow refuses them above SDK 30.
 * Tests send the GPS engine's events with sendGpsEvent and sendNmea.
 */
@Implements(LocationManager.class)
public class GpsPhoneLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
    private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<>();
    /**
     * Until an event arrives, getGpsStatus gives no satellites and a first-fix time of 0.
     */
    private GnssStatus satellites = new GnssStatus.Builder().build();
    private int timeToFirstFix = 0;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status passed in is ignored, and a new one is built from the last event's satellites
        // and first-fix time.
        return GpsStatus.create(satellites, timeToFirstFix);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    void sendGpsEvent(int event, GnssStatus status, int ttff) {
        satellites = status;
        timeToFirstFix = ttff;
        // The loop runs over a copy, so a listener that unregisters during its callback does not
        // break the iteration.
        for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) {
            listener.onGpsStatusChanged(event);
        }
    }

    void sendNmea(long timestamp, String sentence) {
        // A copy is used here for the same reason as in sendGpsEvent.
        for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) {
            listener.onNmeaReceived(timestamp, sentence);
        }
    }
}
