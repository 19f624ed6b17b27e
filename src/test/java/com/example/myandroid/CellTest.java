/*
 * Drives CellTracker through GSM and CDMA cell changes sent to the telephony listener that
 * Phone.radio returns. It then checks the on-screen rows, the fields the tracker keeps and the
 * rows of its cell log. Each test starts a fresh activity with Phone.start, so its cell, operator
 * and tracker fields are set up anew.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellTest {

    /** A CDMA location whose text shows the base-station position, as older phones gave it. */
    private static CdmaCellLocation cdma(int bid, int lat, int lon, int sid, int nid) {
        return new CdmaCellLocation() {
            @Override
            public String toString() {
                // Only this text carries the values, listed as BID, latitude, longitude, SID and
                // NID, and the assertions below depend on that order.
                return "[" + bid + "," + lat + "," + lon + "," + sid + "," + nid + "]";
            }
        };
    }

    @Test
    public void gsmCellChangeShowsTheCellLogsItAndRereadsTheOperator() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Blanking the name lets the assertion on row 6 show that the operator is read again, not
        // kept from the start.
        tracker.networkOperatorName = "";
        Phone.radio().onCellLocationChanged(Phone.gsm(7040, 0x1A2B));
        // The CID 0x1A2B is 6699, shown once in decimal and once in hex; LAC 7040 differs from the
        // starting 7033.
        assertTrue(Phone.row(tracker, 1), Phone.row(tracker, 1).startsWith("GSM -1:7040:6699 (1A2B)      (2) "));
        // a new LAC reads the network operator again into row 6
        assertTrue(Phone.row(tracker, 6), Phone.row(tracker, 6).startsWith("MCC:MNC 310:260 T-Mobile "));
        // Source 1 marks a row logged for a cell change.
        List<String> sources = Phone.sources();
        assertEquals("1", sources.get(sources.size() - 1));
        assertEquals(0x1A2B, tracker.lastCid);
        assertEquals(7040, tracker.lastLac);
        // a five-digit operator has a two-digit MNC, shown padded
        shadowOf(tracker.getSystemService(TelephonyManager.class)).setNetworkOperator("23415");
        // The LAC changes again, to 7041, so the new operator is read; 015 shows the two-digit MNC
        // 15 padded to three digits.
        Phone.radio().onCellLocationChanged(Phone.gsm(7041, 0x1A2B));
        assertTrue(Phone.row(tracker, 6), Phone.row(tracker, 6).startsWith("MCC:MNC 234:015 "));
    }

    @Test
    public void cdmaCellShowsItsBasePositionAndSector() throws Exception {
        // Verizon's sector is the third nibble of the BID
        CellTracker tracker = Phone.start(cdma(0x1234, 586264, -1065686, 4139, 1)).get();
        // The expected degrees are the raw values divided by 14400: 586264 / 14400 = 40.71278 and
        // -1065686 / 14400 = -74.00597. In BID 0x1234 the third hex digit from the right is 2.
        assertTrue(Phone.row(tracker, 6), Phone.row(tracker, 6).startsWith("BASE 40.71278 -74.00597 "));
        assertEquals(2, tracker.sectorDir);
        // Only the sector digit changes, from 2 to 1, so BID 0x1134 (4404) is shown with a
        // direction.
        Phone.radio().onCellLocationChanged(cdma(0x1134, 586264, -1065686, 4139, 1));
        assertTrue(Phone.row(tracker, 1), Phone.row(tracker, 1).startsWith("CDMA 4139:1:4404 (1134) SW L "));
        String row = Phone.log("cell").get(Phone.log("cell").size() - 1);
        // The log keeps six decimals of the same conversion.
        assertTrue(row, row.contains(",4139,1,4404,40.712777,-74.005972,"));
    }

    @Test
    public void sectorStepWrapsAndResetsWhenOtherBitsOrTheNetworkChange() throws Exception {
        CellTracker tracker = Phone.start(cdma(0x1234, 0, 0, 4139, 1)).get();
        // The sector goes from 2 to 0 while the rest of the BID stays the same.
        Phone.radio().onCellLocationChanged(cdma(0x1034, 0, 0, 4139, 1));
        assertEquals(1, tracker.sectorSide); // 2 -> 0 is a step of -2, one step the other way round
        // 0x2134 also changes the top digit, so the step count starts over.
        Phone.radio().onCellLocationChanged(cdma(0x2134, 0, 0, 4139, 1));
        assertEquals(0, tracker.sectorSide);
        // The sector goes from 1 to 2, a step of one.
        Phone.radio().onCellLocationChanged(cdma(0x2234, 0, 0, 4139, 1));
        assertEquals(1, tracker.sectorSide);
        // The BID pattern is kept but the NID becomes 2, which also resets the count.
        Phone.radio().onCellLocationChanged(cdma(0x2334, 0, 0, 4139, 2));
        assertEquals(0, tracker.sectorSide);
    }

    @Test
    public void cdmaBasePositionOutsideTheRangeStaysInvalid() throws Exception {
        // 1296001 is one past 1296000, which is 90 degrees at 14400 per degree.
        CellTracker tracker = Phone.start(cdma(0x1234, 1296001, 0, 4139, 1)).get();
        assertFalse(tracker.baseValid);
        assertTrue(Phone.row(tracker, 6), Phone.row(tracker, 6).startsWith("MCC:MNC "));
        String row = Phone.log("cell").get(Phone.log("cell").size() - 1);
        // An invalid base is logged as its raw values, and BID 0x1234 appears as 4660.
        assertTrue(row, row.contains(",4139,1,4660,1296001,0,"));
        // The bounds themselves, 90 and -180 degrees, count as valid.
        Phone.radio().onCellLocationChanged(cdma(0x1234, 1296000, -2592000, 4139, 1));
        assertTrue(tracker.baseValid);
    }
}
