/*
 * Turns telephony callbacks into fields on a shared CellTracker, then refreshes its display rows,
 * may append a cell log row and may send an update. Cell location, signal strength and LTE signal
 * details are read by splitting the platform's toString text on commas or spaces and parsing the
 * pieces by position or by key prefix. Parse failures are caught and logged, and they leave the
 * affected fields at their earlier values. The tracker's last* fields hold the previous GSM or
 * CDMA identifiers; they are compared before being overwritten, so network-info refreshes and CDMA
 * sector tracking can see the change. networkType, set by the data-connection callback, is read
 * later by the signal callback to decide whether LTE is shown.
 */
package com.example.myandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

/**
 * Keeps only a tracker reference, so all state lives in CellTracker and the four callbacks read
 * and overwrite the same fields there.
 */
final class CellStateListener extends PhoneStateListener {
    final CellTracker tracker;

    CellStateListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    /**
     * Branches on the tracker's stored phoneType, not on the runtime class of location. Phone
     * types other than GSM and CDMA skip parsing but still refresh the cell row, log and send an
     * update.
     */
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        tracker.cellChangeMillis = tracker.utcMillis = System.currentTimeMillis();
        // Integer.MAX_VALUE is far outside the accepted coordinate range. Resetting to it, and
        // clearing baseValid, means a GSM cell or a failed CDMA parse can never leave an earlier
        // cell's coordinates marked valid.
        tracker.rawBaseLat = Integer.MAX_VALUE;
        tracker.rawBaseLon = Integer.MAX_VALUE;
        tracker.baseValid = false;
        String locationString;
        switch (tracker.phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                locationString  = ((GsmCellLocation) location).toString();
                try {
                    int len = locationString.length();
                    CellTracker.logInfo("GSM location string " + locationString);
                    // Drops the first and last characters and splits the rest on commas, so
                    // "[1234,56789,-1]" gives LAC 1234, CID 56789 and PSC -1. Fields are assigned
                    // in order, so a shorter string or a bad number updates only the leading
                    // fields and keeps the rest from before.
                    String[] locationParts = locationString.substring(1, len-1).split(",");
                    int parts = locationParts.length;
                    if (parts > 0) {
                        tracker.gsmLac = Integer.parseInt(locationParts[0]);
                        if (parts >= 2) {
                            tracker.gsmCid = Integer.parseInt(locationParts[1]);
                            if (parts >= 3) {
                                tracker.gsmPsc = Integer.parseInt(locationParts[2]);
                                CellTracker.logInfo("CID " + tracker.gsmCid
                                        + " LAC " + tracker.gsmLac
                                        + " PSC " + tracker.gsmPsc);
                            }
                        }
                    }
                } catch (Exception e1) {
                    // An empty location string makes substring throw and also lands here; the
                    // lookup below still runs with whatever LAC and CID the tracker already held.
                    Log.e("GsmLocation", "FAILED PARSING " + e1);
                }
                // The lookup starts on every GSM location callback, even for an unchanged cell,
                // and before the last* values are updated.
                CellTracker.startMmapLookup(tracker, tracker.mcc, tracker.mnc, tracker.gsmLac, tracker.gsmCid, true);
                // updateNetworkInfo runs only when MNC or LAC differs from the stored previous
                // pair, and it runs before that pair is overwritten.
                if (tracker.mnc != tracker.lastMnc || tracker.gsmLac != tracker.lastLac) {
                    // LAC or MNC changed
                    tracker.updateNetworkInfo();
                    tracker.lastMnc = tracker.mnc;
                    tracker.lastLac = tracker.gsmLac;
                }
                if (tracker.gsmCid != tracker.lastCid) {
                    // CID changed
                    tracker.lastCid = tracker.gsmCid;
                }
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                locationString  =  ((CdmaCellLocation) location).toString();
                try {
                    int len = locationString.length();
                    CellTracker.logInfo("CDMA location string " + locationString);
                    // Needs at least five parts, read as BID, raw latitude, raw longitude, SID and
                    // NID. With fewer, nothing is assigned, so the coordinates stay at the
                    // sentinel and baseValid stays false.
                    String[] locationParts = locationString.substring(1, len-1).split(",");
                    int parts = locationParts.length;
                    if (parts >= 5) {
                        tracker.cdmaBid = Integer.parseInt(locationParts[0]);
                        tracker.rawBaseLat = Integer.parseInt(locationParts[1]);  // Lat
                        tracker.rawBaseLon = Integer.parseInt(locationParts[2]);  // Lon
                        tracker.cdmaSid = Integer.parseInt(locationParts[3]); // SID
                        tracker.cdmaNid = Integer.parseInt(locationParts[4]); // NID
                        CellTracker.logInfo("BID " + tracker.cdmaBid
                                + " bsLat " + tracker.baseLat
                                + " bsLon " + tracker.baseLon
                                + " NID " + tracker.cdmaNid
                                + " SID " + tracker.cdmaSid
                        );
                    }
                } catch (Exception e1) {
                    Log.e("CdmaLocation", "FAILED PARSING " + e1);
                }
                // The raw values are in quarter arc-seconds, so the bounds are 90 and 180 degrees
                // times 14400.
                if (tracker.rawBaseLat >= -1296000 && tracker.rawBaseLat <= 1296000
                        && tracker.rawBaseLon >= -2592000 && tracker.rawBaseLon <= 2592000) {
                    // quarter arc-seconds to microdegrees
                    tracker.baseLat = tracker.rawBaseLat * 625 / 9;
                    // At the bounds, 2592000 * 625 = 1,620,000,000, which still fits in an int
                    // before the division by 9 and gives 180,000,000 microdegrees; latitude
                    // 1296000 gives 90,000,000 the same way.
                    tracker.baseLon = tracker.rawBaseLon * 625 / 9;
                    // baseValid becomes true only here, so only a CDMA cell with in-range
                    // coordinates reaches the operator row from source 2 below.
                    tracker.baseValid = true;
                }
                // A match on this operator-name substring narrows the metadata width from 4
                // nibbles to 2, which moves the nibble read below as the sector.
                tracker.isVerizon = (tracker.networkOperatorName.indexOf("Verizon") >= 0);
                final int metaSize;
                if (tracker.isVerizon) {
                    metaSize = 2;
                } else {
                    metaSize = 4;
                }
                // bitsToMask is 0 for metaSize 4 and 8 for metaSize 2, and sectorDir is the 4-bit
                // nibble at that offset. For example, BID 0x1234 gives 4 at offset 0 and 2 at
                // offset 8.
                final int bitsToMask = (4 - metaSize) * 4;
                tracker.sectorDir = (tracker.cdmaBid >> bitsToMask) & 0xf;
                // sectorSide records how the sector moved since the previous BID. It is 0 after a
                // SID or NID change and keeps its old value when the BID is unchanged.
                if (tracker.cdmaSid != tracker.lastSid || tracker.cdmaNid != tracker.lastNid) {
                    tracker.sectorSide = 0;
                } else if (tracker.cdmaBid != tracker.lastBid) {
                    final int diff =  tracker.cdmaBid ^ tracker.lastBid;
                    final int mask = ~(0xf << bitsToMask);
                    // Only a change confined to the sector nibble counts as a sector move; a
                    // difference in any other BID bit gives 0.
                    if ((diff & mask) == 0) {
                        // A difference within ±4 is folded by 3 into -1..1. For example, sector 3
                        // after sector 1 gives 2, then -1, and sector 1 after sector 3 gives -2,
                        // then 1.
                        tracker.sectorSide = tracker.sectorDir - tracker.lastBidFragment;
                        if (tracker.sectorSide < -1) {
                            tracker.sectorSide = tracker.sectorSide + 3;
                        } else if (tracker.sectorSide > 1) {
                            tracker.sectorSide = tracker.sectorSide - 3;
                        }
                    } else {
                        tracker.sectorSide = 0;
                    }
                }
                // The CDMA lookup passes SID, NID and BID in the slots where the GSM branch passes
                // MNC, LAC and CID, with the final flag false instead of true.
                CellTracker.startMmapLookup(tracker, tracker.mcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
                // The last* values are written only here, after the sector calculation and the
                // lookup, because both of those compare against the previous SID, NID, BID and
                // fragment.
                if (tracker.cdmaSid != tracker.lastSid || tracker.cdmaNid != tracker.lastNid) {
                    // SID or NID changed
                    tracker.updateNetworkInfo();
                    tracker.lastSid = tracker.cdmaSid;
                    tracker.lastNid = tracker.cdmaNid;
                }
                if (tracker.cdmaBid != tracker.lastBid) {
                    // BID changed
                    tracker.lastBid = tracker.cdmaBid;
                }
                if (tracker.sectorDir != tracker.lastBidFragment) {
                    // BIDfragment changed
                    tracker.lastBidFragment = tracker.sectorDir;
                }
                break;
       }
       // Runs after the switch for every phone type, with true as the second argument where the
       // signal callback passes false.
       CellTracker.showCellRow(tracker, true);
       if (tracker.baseValid) {
           CellTracker.showOperatorRow(tracker, 2);
       }
       // A log row needs both cell writing enabled globally and an open stream on this tracker.
       if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
           CellTracker.logCellRow(tracker, 1);
       }
       if (tracker.updatesEnabled) {
           tracker.sendUpdate();
       }
    }

    /**
     * Reads the SignalStrength text by token position and skips token 0. Tokens 1 to 7 are the
     * GSM, CDMA and EVDO values, 8 to 12 the LTE values, and 13 the voice type.
     */
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        final String LOG_TAG = "SignalStrength";

        super.onSignalStrengthsChanged(signalStrength);
        tracker.signalMillis = tracker.utcMillis = System.currentTimeMillis();
        tracker.isGsm = signalStrength.isGsm();
        String s = signalStrength.toString();
        Log.i(LOG_TAG, s);

        // With fewer than 8 tokens nothing is parsed and every signal field keeps its earlier
        // value. A bad number partway through keeps the fields parsed before it and leaves the
        // later ones unchanged.
        String[] parts = s.split(" ");
        int numParts = parts.length;
        if (numParts >= 8) {
            try {
                tracker.gsmAsu = Integer.parseInt(parts[1]); // GSM Signal Strength [0-31, 99]
                tracker.gsmBer = Integer.parseInt(parts[2]); // GSM BER [0-7, 99]
                tracker.cdmaDbm = Integer.parseInt(parts[3]); // CDMA dBm
                tracker.cdmaEcIo = Integer.parseInt(parts[4]); // CDMA Ecio
                tracker.evdoDbm = Integer.parseInt(parts[5]); // EVDO dBm
                tracker.evdoEcIo = Integer.parseInt(parts[6]); // EVDO Ecio
                tracker.evdoSnr = Integer.parseInt(parts[7]); // EVDO SNR
                if (numParts >= 13) {
                    tracker.lteSs = Integer.parseInt(parts[8]);  // LTE signal strength
                    // Integer.MAX_VALUE here means the value is unavailable; it is stored as -1,
                    // as is done for the other LTE fields converted in this class.
                    if (tracker.lteSs == Integer.MAX_VALUE) tracker.lteSs = -1;
                    tracker.lteRsrp = Integer.parseInt(parts[9]);  // SS RSRP [dBm]
                    if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;
                    tracker.lteRsrq = Integer.parseInt(parts[10]); // SS RSRQ [dB]
                    if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;
                    tracker.lteRssnr = Integer.parseInt(parts[11]); // SS SINR [dB]
                    if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;
                    tracker.lteCqi = Integer.parseInt(parts[12]); // SS CQI
                    if (tracker.lteCqi == Integer.MAX_VALUE) tracker.lteCqi = -1;
                    if (numParts >= 14) {
                        tracker.voiceType = parts[13];
                        // Both flags need an exact match, so any other voice text, including a
                        // different case, leaves both false and is logged.
                        tracker.voiceGsmLte = (tracker.voiceType.compareTo("gsm|lte") == 0);
                        tracker.voiceCdma = (tracker.voiceType.compareTo("cdma") == 0);
                        if (!(tracker.voiceGsmLte || tracker.voiceCdma)) {
                            CellTracker.logInfo("Voice Type " + tracker.voiceType);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "PARSE ERROR" + e);
            }
        }
        // networkType comes from onDataConnectionStateChanged, so hasLte shows the most recent data
        // event, not the signal event itself.
        tracker.hasLte = (tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE);
        // The rows are refreshed even when the token count was too short for parsing, so they show
        // the previous values then.
        CellTracker.showSignalRow(tracker);
        CellTracker.showEvdoRow(tracker);
        CellTracker.showCellRow(tracker, false);
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
            CellTracker.logCellRow(tracker, 2);
        }

        // Operator row source 3 is shown while on LTE and source 1 only once when leaving it, which
        // is why wasLte is updated afterwards.
        if (tracker.hasLte) {
            CellTracker.showOperatorRow(tracker, 3);
        } else if (tracker.wasLte) {
            CellTracker.showOperatorRow(tracker, 1);
        }
        tracker.wasLte = tracker.hasLte;
        if (tracker.updatesEnabled) {
            tracker.sendUpdate();
        }
    }

    /**
     * Handles only entries whose class is exactly CellInfoLte; any other class, including a
     * subclass, is only logged. Each LTE entry writes the same tracker fields and shows and logs
     * its own rows, so with several entries the last one's values remain.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        final String LOG_TAG = "onCellInfoChanged";

        // @TargetApi only affects lint, so this runtime check is what keeps older versions from
        // calling CellInfo methods.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;
        if (cellInfo != null) {
            final int count = cellInfo.size();
            // A list size other than one is logged, but every entry is still processed.
            if (count != 1) {
                Log.e(LOG_TAG, "size " + count);
            }
            for (int i = 0; i < count; i++) {
                CellInfo info = cellInfo.get(i);
                if (info != null) {
                    final boolean isRegistered = info.isRegistered();
                    final long timeStampNS = info.getTimeStamp();
                    // timeStampMethod is called by reflection and may be null; failures are
                    // only logged and do not stop the processing of the cell.
                    if (tracker.timeStampMethod != null) {
                        String timeStampTypeString;
                        try {
                            // The reflected result is unboxed to int, with codes 1 to 4 named
                            // below and anything else reported as unknown. A null result or a
                            // failed invoke is caught and logged, and the cell is still processed.
                            final int timeStampType = (Integer) tracker.timeStampMethod.invoke(info);
                            switch (timeStampType) {
                                case 1:
                                    timeStampTypeString = "antenna";
                                    break;
                                case 2:
                                    timeStampTypeString = "modem";
                                    break;
                                case 3:
                                    timeStampTypeString = "oem_ril";
                                    break;
                                case 4:
                                    timeStampTypeString = "java_ril";
                                    break;
                                default:
                                    timeStampTypeString = "unknown";
                                    break;
                            }
                            CellTracker.logInfo("TimeStampType " + timeStampTypeString);
                        } catch (Exception e) {
                            CellTracker.logInfo("exception " + e);
                        }
                    }
                    if (info.getClass() == CellInfoLte.class) {
                        CellInfoLte cellInfoLte = (CellInfoLte)info;
                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        // netMcc and netMnc come from the LTE identity and are kept apart from the
                        // mcc and mnc that the location lookups use.
                        tracker.netMcc = cellIdentityLte.getMcc();
                        tracker.netMnc = cellIdentityLte.getMnc();
                        tracker.lteTac = cellIdentityLte.getTac();
                        if (tracker.lteTac == Integer.MAX_VALUE) tracker.lteTac = -1;
                        tracker.lteCi = cellIdentityLte.getCi();
                        if (tracker.lteCi == Integer.MAX_VALUE) tracker.lteCi = -1;
                        tracker.ltePci = cellIdentityLte.getPci();
                        if (tracker.ltePci == Integer.MAX_VALUE) tracker.ltePci = -1;
                        Log.i("cellIdentityLte*",
                                isRegistered + " " + timeStampNS + " ns"
                                + " MCC " + tracker.netMcc + " MNC " + tracker.netMnc
                                + " TAC " + tracker.lteTac + " CI " + tracker.lteCi
                                + " PCI " + tracker.ltePci
                        );
                        Log.i("cellIdentityLte*", cellIdentityLte.toString());
                        // The radio row is shown after the identity fields are set but before the
                        // signal fields are read, so it reflects the new identity.
                        CellTracker.showRadioRow(tracker);
                        CellSignalStrengthLte cssl = cellInfoLte.getCellSignalStrength();
                        tracker.lteDbm = cssl.getDbm();
                        if (tracker.lteDbm == Integer.MAX_VALUE) tracker.lteDbm = -1;
                        tracker.lteAsu = cssl.getAsuLevel();
                        tracker.lteLevel = cssl.getLevel();
                        tracker.lteTimingAdvance = cssl.getTimingAdvance();
                        if (tracker.lteTimingAdvance == Integer.MAX_VALUE) tracker.lteTimingAdvance = -1;
                        Log.i("cellSignalStrength*",
                                "dBm " + tracker.lteDbm + " ASU " + tracker.lteAsu + " Level " + tracker.lteLevel
                                + " TA " + tracker.lteTimingAdvance
                        );
                        // Parsing the text form after the getters can overwrite lteSs, lteRsrp,
                        // lteRsrq, lteRssnr and lteCqi, which onSignalStrengthsChanged also
                        // writes, so whichever callback ran last supplies the shown values. lteTa
                        // is filled only from this text.
                        decodeSignalStrengthLte(cssl.toString());
                        Log.i("cellSignalStrength*", cssl.toString());
                        CellTracker.showLteRow(tracker);
                        if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
                            // A row from source 10 is written once for each LTE entry in the list.
                            CellTracker.logCellRow(tracker, 10);
                        }
                    } else {
                       CellTracker.logInfo("CellInfo is class " + info.getClass());
                    }
                }
            }
        }
    }

    /**
     * Scans space-separated key=value tokens and assigns a value by key prefix; for example,
     * "rsrp=-95" sets lteRsrp to -95, and unknown keys are ignored. Each prefix is taken with a
     * fixed-length substring, so a token shorter than the prefix being tested makes substring
     * throw. The catch then logs it and ends the scan, leaving later tokens unread.
     */
    private void decodeSignalStrengthLte(String signalStrengthString) {
        final String taString = "ta=";
        final String rsrpString = "rsrp=";
        final String rsrqString = "rsrq=";
        final String rssnrString = "rssnr=";
        final String ssString = "ss=";
        final String cqiString = "cqi=";

        try {
            for (String s : signalStrengthString.split(" ")) {
                if (taString.equals(s.substring(0,3))) {
                    tracker.lteTa = Integer.parseInt(s.substring(3));
                    if (tracker.lteTa == Integer.MAX_VALUE) tracker.lteTa = -1;
                } else if (ssString.equals(s.substring(0,3))) {
                    tracker.lteSs = Integer.parseInt(s.substring(3));
                    if (tracker.lteSs == Integer.MAX_VALUE) tracker.lteSs = -1;
                } else if (cqiString.equals(s.substring(0,4))) {
                    tracker.lteCqi = Integer.parseInt(s.substring(4));
                    if (tracker.lteCqi == Integer.MAX_VALUE) tracker.lteCqi = -1;
                } else if (rsrpString.equals(s.substring(0,5))) {
                    tracker.lteRsrp = Integer.parseInt(s.substring(5));
                    if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;
                } else if (rsrqString.equals(s.substring(0,5))) {
                    tracker.lteRsrq = Integer.parseInt(s.substring(5));
                    if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;
                } else if (rssnrString.equals(s.substring(0,6))) {
                    tracker.lteRssnr = Integer.parseInt(s.substring(6));
                    if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;
                }
            }
        } catch (Exception e1) {
            Log.e("SignalStrengthLte", "PARSE ERROR" + e1);
        }
        // The summary is logged even when the scan stopped early, so it may mix new and earlier
        // values.
        Log.i("decodeSignalStrength", "ss " + tracker.lteSs
                + " rsrp " + tracker.lteRsrp
                + " rsrq " + tracker.lteRsrq
                + " rssnr " + tracker.lteRssnr
                + " cqi " + tracker.lteCqi
                + " ta " + tracker.lteTa
        );

    }

    /**
     * Stores the network type and data state; networkType is what onSignalStrengthsChanged later
     * compares with LTE to set hasLte.
     */
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        tracker.netMillis = tracker.utcMillis = System.currentTimeMillis();
        tracker.networkType = networkType;
        tracker.dataState = state;
        final String connectionStateString = CellTracker.dataStateName(tracker.dataState);
        String msgText = "DATA " + connectionStateString
                + " " + CellTracker.networkTypeName(tracker.networkType);
        // When not on LTE, five LTE signal fields are cleared to -1, so a later display shows no
        // stale RSRP or RSRQ. lteTa, lteDbm and the LTE cell identity keep their values.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            tracker.lteCqi = tracker.lteRssnr = tracker.lteRsrq = tracker.lteRsrp = tracker.lteSs = -1;
        }
        CellTracker.popToast(tracker, msgText);
        CellTracker.logWarn(msgText);
        CellTracker.showEvdoRow(tracker);
        if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
            CellTracker.logCellRow(tracker, 3);
        }
        if (tracker.updatesEnabled) {
            tracker.sendUpdate();
        }
     }
}
