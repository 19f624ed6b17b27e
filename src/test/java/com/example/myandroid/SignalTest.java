/*
 * Sends signal strength texts, cell info lists and data connection changes through the registered
 * telephony listener. It then checks rows 2, 3, 6, 10 and 11, the cell log and the parsed fields.
 * Signal strength values come only from the text that Phone.signal returns, with space-separated
 * fields in the order older phones printed them.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    /**
     * After the label come GSM ASU and BER, CDMA dBm and EcIo, EvDo dBm, EcIo and SNR, then LTE
     * signal, RSRP, RSRQ, RSSNR and CQI. The RSSNR is Integer.MAX_VALUE, which the tracker stores
     * as -1.
     */
    private static final String SIGNAL = "SignalStrength: 20 0 -95 -75 -105 -80 6 28 -95 -11 2147483647 5 gsm|lte";

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void signalStrengthsFillRowsTwoAndThreeAndTheCellLog() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Clearing isGsm makes row 3 show the EvDo values.
        tracker.isGsm = false;
        Phone.radio().onSignalStrengthsChanged(Phone.signal(SIGNAL));
        assertTrue(Phone.row(tracker, 2), Phone.row(tracker, 2).startsWith("GSM ASU 20 BER 0 "));
        // The EvDo EcIo of -80 is shown divided by ten, as -8.0.
        assertTrue(Phone.row(tracker, 3), Phone.row(tracker, 3).startsWith("EvDo dBm -105 SNR 6 EcIo -8.0 UNKNOWN "));
        // Source 2 marks a signal strength row.
        assertEquals("2", last(Phone.sources()));
        assertEquals(-1, tracker.lteRssnr);
        assertTrue(tracker.voiceGsmLte);
    }

    @Test
    public void unreadableSignalTextKeepsTheEarlierValues() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        PhoneStateListener radio = Phone.radio();
        radio.onSignalStrengthsChanged(Phone.signal(SIGNAL));
        // Parsing stops at x: the ASU of 99 before it is taken, while the EvDo SNR keeps 6.
        radio.onSignalStrengthsChanged(Phone.signal("SignalStrength: 99 0 -95 -75 -105 -80 x 28"));
        assertEquals(99, tracker.gsmAsu);
        assertEquals(6, tracker.evdoSnr);
        // A text with too few fields changes nothing, not even the ASU, and the LTE signal keeps
        // its 28.
        radio.onSignalStrengthsChanged(Phone.signal("SignalStrength: 7 0 -95"));
        assertEquals(99, tracker.gsmAsu);
        assertEquals(28, tracker.lteSs);
    }

    @Test
    public void lteCellInfoFillsRowsTenAndElevenAndNonLteIsOnlyLogged() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        int rows = Phone.sources().size();
        CellInfo gsm = CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(7033).setCid(17811).build()).build();
        // A GSM cell info is neither logged nor shown.
        Phone.radio().onCellInfoChanged(Collections.singletonList(gsm));
        assertEquals(rows, Phone.sources().size());
        assertEquals("", Phone.row(tracker, 10));

        // A PCI of Integer.MAX_VALUE is shown as -1.
        Phone.radio().onCellInfoChanged(Collections.singletonList(Phone.lte(Integer.MAX_VALUE)));
        assertTrue(Phone.row(tracker, 10), Phone.row(tracker, 10).startsWith("4G LTE 7033:4559873:-1 "));
        // No strength text has given an LTE signal yet, so SS shows -1; RSRP, RSRQ, RSSNR, CQI and
        // TA come from the cell info.
        assertTrue(Phone.row(tracker, 11), Phone.row(tracker, 11).startsWith("4G LTE SS -1 dBm -95 -11 12 CQI 5 TA 3 "));
        // Source 10 marks an LTE cell info row.
        assertEquals("10", last(Phone.sources()));
        assertEquals(310, tracker.netMcc);
    }

    @Test
    public void dataConnectionToastsLogsAndLeavingLteClearsTheLteSignal() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        PhoneStateListener radio = Phone.radio();
        radio.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("DATA connected LTE", ShadowToast.getTextOfLatestToast());
        // Source 3 marks a data connection row.
        assertEquals("3", last(Phone.sources()));
        radio.onSignalStrengthsChanged(Phone.signal(SIGNAL));
        assertTrue(Phone.row(tracker, 3), Phone.row(tracker, 3).contains(" LTE "));
        // While on LTE, row 6 shows a BAD line instead of the operator.
        assertTrue(Phone.row(tracker, 6), Phone.row(tracker, 6).startsWith("BAD "));
        // The logged LTE values are signal 28, RSRP -95, RSRQ -11, RSSNR -1 and CQI 5.
        assertTrue(last(Phone.log("cell")).contains(",28,-95,-11,-1,5,"));

        // Leaving LTE for UMTS clears the LTE signal values to -1.
        radio.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(-1, tracker.lteSs);
        assertEquals(-1, tracker.lteCqi);
        radio.onSignalStrengthsChanged(Phone.signal(SIGNAL));
        // leaving LTE shows the operator again
        assertTrue(Phone.row(tracker, 6), Phone.row(tracker, 6).startsWith("MCC:MNC 310:260 "));
    }
}
