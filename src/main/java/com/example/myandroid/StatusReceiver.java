/*
 * Handles battery, connectivity, airplane-mode and power broadcasts for a CellTracker: it copies
 * their extras into tracker fields and reacts with toasts, log lines, alerts and exit requests. A
 * battery change refreshes the battery row and runs three independent checks, so one broadcast can
 * raise several alerts. A connectivity change restarts the IP lookup and the cell lookup in GSM or
 * CDMA form, and unrecognised actions are logged.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

final class StatusReceiver extends BroadcastReceiver {
    final CellTracker tracker;

    StatusReceiver(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        String s = CellTracker.shortName(action);
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // A missing integer extra reads as 0, and a missing technology reads as null. A
            // broadcast without these extras therefore gives health and status 0 and a scale of 0,
            // which takes the fallback below.
            tracker.batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            tracker.batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            tracker.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            tracker.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            tracker.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // With a scale, the level becomes a percent by integer division; for example, level 45
            // of scale 50 gives 90. Without a scale, a level from 0 to 100 is used as the percent
            // and anything else becomes 50.
            if (tracker.batteryScale > 0) {
                tracker.batteryPercent = tracker.batteryLevel * 100 / tracker.batteryScale;
            } else {
                if ((tracker.batteryLevel < 0) || (tracker.batteryLevel > 100)) {
                    tracker.batteryPercent = 50; // ridiculous
                } else {
                    tracker.batteryPercent = tracker.batteryLevel;
                }
            }
            // The integer extras are divided as floats; for example, 3850 gives 3.85 and a
            // temperature of 312 gives 31.2.
            tracker.batteryVoltage = (float) (intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)) / 1000;
            tracker.batteryTemp = (float) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
            tracker.batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            CellTracker.logWarn(s + " " + tracker.batteryPercent + "% " + tracker.batteryVoltage + " V "
                    + tracker.batteryTemp + " C " + tracker.batteryTechnology);
            CellTracker.showBatteryRow(tracker);
            CellTracker.logWarn(s + " health: " + CellTracker.batteryHealthName(tracker.batteryHealth) + " status: "
                    + CellTracker.batteryStatusName(tracker.batteryStatus) + " plugged: "
                    + CellTracker.pluggedName(tracker.batteryPlugged));
            // The low-charge, overheat and temperature checks are not exclusive. Each one that
            // holds starts the alert, shows a toast and requests exit with its own code.
            if (tracker.batteryPercent <= 9) {
                tracker.startAlert();
                String alertText = "Battery low (" + tracker.batteryPercent + "% " + tracker.batteryVoltage + " V)";
                CellTracker.popToast(tracker, alertText);
                CellTracker.requestExit(tracker, alertText, 7);
            }
            if (tracker.batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                tracker.startAlert();
                String alertText =  "Battery overheat (" + tracker.batteryTemp + " C)";
                CellTracker.popToast(tracker, alertText);
                CellTracker.requestExit(tracker, alertText, 8);
            }
            if (tracker.batteryTemp >= 55) {
                tracker.startAlert();
                String alertText = "Battery too hot (" + tracker.batteryTemp + " C)";
                CellTracker.popToast(tracker, alertText);
                CellTracker.requestExit(tracker, alertText, 9);
            }
        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            // The low-battery broadcast alerts and requests exit without reading any extras, while
            // the battery-okay broadcast only shows a toast and stops the alert.
            tracker.startAlert();
            CellTracker.popToast(tracker, "Battery low");
            CellTracker.requestExit(tracker, "Battery low", 6);
        } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
            CellTracker.popToast(tracker, "Battery OKAY");
            tracker.stopAlert();
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The active network may be null when nothing is connected; networkInfoText is handed
            // that value as is.
            NetworkInfo info = tracker.connectivityManager.getActiveNetworkInfo();
            CellTracker.logWarn(s + " " + CellTracker.networkInfoText(info));
            tracker.startIpLookup();
            // isGsm comes from the latest signal-strength callback and decides which stored
            // identifiers are sent with the lookup.
            if (tracker.isGsm) {
                CellTracker.startMmapLookup(tracker, tracker.mcc, tracker.mnc, tracker.gsmLac, tracker.gsmCid, true);
            } else {
                CellTracker.startMmapLookup(tracker, tracker.mcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
            }
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            // ignored
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // ignored
        } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // An absent state extra counts as false and is shown as OFF.
            tracker.airplaneMode = intent.getBooleanExtra("state", false);
            String alertText = s + " " + (tracker.airplaneMode ? "ON" : "OFF");
            CellTracker.popToast(tracker, alertText);
            CellTracker.logWarn(alertText);
        } else {
            CellTracker.logInfo("onReceive: unknown broadcast action " + action);
        }
    }
}
