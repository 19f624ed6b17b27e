package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.example.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmapTest {

    @Test
    public void knownCellShowsItsPositionUnknownOneNotFoundAndRowEightTheAddress() throws Exception {
        HttpServer server = StandInServer.start(80, Phone.CELLS);
        try {
            CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
            assertTrue(Phone.await(tracker, 7, "MMAP 47.60621 -122.33207 1200 ").startsWith("MMAP 47.60621"));
            assertTrue(Phone.await(tracker, 8, " 127.0.0.1 ").contains(" 127.0.0.1 "));
            Phone.radio().onCellLocationChanged(Phone.gsm(7033, 99));
            // Cell 99 is not among the known cells; the message names MNC, LAC and CID.
            assertTrue(Phone.await(tracker, 7, "NOT FOUND").startsWith("MMAP NOT FOUND for 260:7033:99 "));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unknownPartSearchesWithoutRequestAndADeadServerGivesTheErrorUntilAFixRetries() throws Exception {
        // A LAC and CID of -1 send no request, so no server is needed yet.
        CellTracker tracker = Phone.start(Phone.gsm(-1, -1)).get();
        // Waiting gives any background answer time to arrive; none does, so the search text
        // remains.
        Thread.sleep(500);
        Phone.idle();
        assertTrue(Phone.row(tracker, 7), Phone.row(tracker, 7).startsWith("MMAP SEARCHING for 260:-1:-1 "));
        Phone.radio().onCellLocationChanged(Phone.gsm(7033, 17811));
        assertTrue(Phone.await(tracker, 7, "I/O").startsWith("MMAP I/O for 260:7033:17811 "));
        // -5 is the result stored for the I/O failure.
        assertEquals(-5, tracker.mmapResult);
        HttpServer server = StandInServer.start(80, Phone.CELLS);
        try {
            // With the server up, a fix makes the tracker ask again.
            Phone.deliver(Phone.fix(LocationManager.GPS_PROVIDER, 47.6097, -122.3331, 8));
            assertTrue(Phone.await(tracker, 7, "MMAP 47.").startsWith("MMAP 47.60621 -122.33207 1200 "));
        } finally {
            server.stop(0);
        }
    }
}
