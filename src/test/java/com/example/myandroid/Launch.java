package com.example.myandroid;

import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.example.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The start command of the README, kept out of the test run: starts the stand-in server and CellTracker
 * as Android starts it, hands it a phone's radio, GPS and battery events, and prints its 11 rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // This needs port 80 to be free, and it serves the positions listed in Phone.CELLS.
        HttpServer server = StandInServer.start(80, Phone.CELLS);
        try {
            CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
            PhoneStateListener radio = Phone.radio();
            radio.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
            radio.onSignalStrengthsChanged(Phone.signal("SignalStrength: 20 0 -120 -160 -120 -1 -1 28 -95 -11 12 5 gsm|lte"));
            radio.onCellInfoChanged(Collections.singletonList(Phone.lte(212)));
            radio.onCellLocationChanged(Phone.gsm(7033, 17811));
            Phone.deliver(Phone.fix(LocationManager.GPS_PROVIDER, 47.6097, -122.3331, 8));
            Phone.battery(tracker, 80, 100, BatteryManager.BATTERY_HEALTH_GOOD, 305);
            // The position and address come back from another thread, so wait for rows 7 and 8
            // before printing.
            Phone.await(tracker, 7, "MMAP 47");
            Phone.await(tracker, 8, "127.0.0.1");
            for (int n = 1; n <= 11; n++) {
                System.out.println("row " + n + ": " + Phone.row(tracker, n));
            }
        } finally {
            // The server is stopped even on failure, so port 80 is free for the next start.
            server.stop(0);
        }
    }
}
