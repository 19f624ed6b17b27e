package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.example.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /**
     * Returns the last element of a list; an empty list throws IndexOutOfBoundsException.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void batteryChangeFillsRowNineWithTheLevelInPercent() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        Phone.battery(tracker, 45, 50, BatteryManager.BATTERY_HEALTH_GOOD, 312);
        // A level of 45 on a scale of 50 gives 90%, and 312 tenths of a degree gives 31.2 C.
        assertTrue(Phone.row(tracker, 9), Phone.row(tracker, 9).startsWith("PWR 90% 3.85 V 31.2 C Li-ion "));
        Phone.battery(tracker, 30, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // With a scale of 0, the raw level 30 is expected as the percent.
        assertTrue(Phone.row(tracker, 9), Phone.row(tracker, 9).startsWith("PWR 30% 3.85 V 30 C "));
        Phone.battery(tracker, 150, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        assertTrue(Phone.row(tracker, 9), Phone.row(tracker, 9).startsWith("PWR 50% "));
        // None of these levels is low or hot, so no tone may have played.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void lowBatterySoundsTheAlertWritesTheFinalRowAndSchedulesTheExit() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Level 5 of 100 is 5%, which must give one tone, the exit toast, a final row with source
        // 7 and both streams closed.
        Phone.battery(tracker, 5, 100, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("Exiting: Battery low (5% 3.85 V)", ShadowToast.getTextOfLatestToast());
        assertEquals("7", last(Phone.sources()));
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
        // the ShutdownTask that ends the process waits 10 s on the main looper and is left unrun
        assertEquals(Duration.ofSeconds(10), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
    }

    @Test
    public void overheatAndHeatRaiseTwoAlertsButOnlyTheFirstWritesItsRow() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Overheat health with 560 tenths (56.0 C) is expected to play two tones yet leave source
        // 8 as the last row.
        Phone.battery(tracker, 80, 100, BatteryManager.BATTERY_HEALTH_OVERHEAT, 560);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("8", last(Phone.sources()));
        assertEquals("Exiting: Battery too hot (56.0 C)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryLowAlertsAndBatteryOkayStopsTheAlert() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        tracker.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        Phone.idle();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("6", last(Phone.sources()));
        tracker.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        Phone.idle();
        assertEquals("Battery OKAY", ShadowToast.getTextOfLatestToast());
        // BATTERY_OKAY only shows a toast, so the tone count stays at the one played for
        // BATTERY_LOW.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void connectivityChangeLooksUpTheIpAndTheCellAndAirplaneModeIsShown() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        Phone.await(tracker, 7, "I/O");
        assertTrue(Phone.row(tracker, 8), !Phone.row(tracker, 8).contains("127.0.0.1"));
        HttpServer server = StandInServer.start(80, Phone.CELLS);
        try {
            tracker.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Phone.idle();
            assertTrue(Phone.await(tracker, 8, " 127.0.0.1 ").contains(" 127.0.0.1 "));
            assertTrue(Phone.await(tracker, 7, "MMAP 47").startsWith("MMAP 47.60621 -122.33207 1200 "));
        } finally {
            // Stopped in finally so port 80 is released even when an assertion fails.
            server.stop(0);
        }
        tracker.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        Phone.idle();
        assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
        assertTrue(tracker.airplaneMode);
    }
}
