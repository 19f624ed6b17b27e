/*
 * Starts CellTracker under Robolectric with a simulated GSM cell and follows its cell log through
 * the lifecycle. The map must carry the location overlay, and the log must open with its header, a
 * resume row and a serving-cell row. Pausing, stopping and destroying must each add a row, drop
 * the cell stream and save the satellite setting.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensTheCellFileAndPauseAndDestroyCloseIt() throws Exception {
        ActivityController<CellTracker> controller = Phone.start(Phone.gsm(7033, 17811));
        CellTracker tracker = controller.get();
        assertNotNull(tracker.findViewById(R.id.mapview));
        assertTrue(tracker.mapView.getOverlays().contains(tracker.locationOverlay));
        List<String> cells = Phone.log("cell");
        assertEquals("id,source,mUTC,c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon,s_dt,gsmSignalStrength,gsmBitErrorRate,"
                + "EvDo_dBm,EvDo_SNR,EvDo_ECIO,mSS,mRSRP,mRSRQ,mRSSNR,mCQI,n_dt,NetworkType,g_dt,Provider,"
                + "Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,TrackedSats,TAC,CI,PCI", cells.get(0));
        // the resume row, then the serving cell (source 1) that the phone hands over on registration
        assertEquals(Arrays.asList("19", "1"), Phone.sources());
        // The serving-cell row must split into as many comma fields as the header, so each value
        // sits under its column.
        assertEquals(cells.get(0).split(",").length, cells.get(2).split(",").length);

        // Cleared before pausing because the saved Satellite preference is read back with a
        // default of true, so only a stored false can pass the last check.
        tracker.satellite = false;
        controller.pause().stop();
        assertEquals(Arrays.asList("19", "1", "20"), Phone.sources());
        controller.destroy();
        assertEquals(Arrays.asList("19", "1", "20", "21"), Phone.sources());
        assertEquals(null, tracker.cellStream);
        assertFalse(tracker.getPreferences(Context.MODE_PRIVATE).getBoolean("Satellite", true));
    }
}
