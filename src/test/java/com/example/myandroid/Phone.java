package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stands for the phone around CellTracker in the tests and the launcher: SIM, network, radio and GPS. */
final class Phone {
    static final File CELLS = new File("stubs/cells.csv");
    /**
     * Index 0 is unused, so row n maps to txt_message_n.
     */
    private static final int[] ROWS = {0, R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
            R.id.txt_message_4, R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8,
            R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11};

    /**
     * The elapsed time grows by 20 s with each fix and never goes back.
     */
    private static long elapsedSeconds = 0;

    private Phone() {
    }

    /** A phone on network 310260 serving the cell, with the manifest's permissions; starts CellTracker. */
    static ActivityController<CellTracker> start(CellLocation cell) throws Exception {
        int phoneType = cell instanceof CdmaCellLocation ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Permissions are granted before setup, because CellTracker registers its listeners as it
        // starts.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setPhoneType(phoneType);
        phone.setSimOperator("310260");
        // The numeric operator 310260 is shown in row 6 as 310:260.
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName(phoneType == TelephonyManager.PHONE_TYPE_CDMA ? "Verizon Wireless" : "T-Mobile");
        // CellTracker reads this cell during setup, so it must be set before the activity is
        // built.
        phone.setCellLocation(cell);
        return Robolectric.buildActivity(CellTracker.class).setup();
    }

    /** The listener that CellTracker registered with the telephony service. */
    static PhoneStateListener radio() {
        // This is only valid after start, since the listener is registered by CellTracker.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).getListener();
    }

    /** A signal strength whose text is that of older phones, as CellStateListener parses it. */
    static SignalStrength signal(String text) {
        // Only the text matters here, as CellTracker parses that rather than the getters.
        return new SignalStrength() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    static GsmCellLocation gsm(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    /** An LTE cell of 310260 in TAC 7033 with its signal, as the phone reports cell info. */
    static CellInfo lte(int pci) {
        // These are the values that rows 10 and 11 show.
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setTac(7033).setCi(4559873).setPci(pci).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11)
                        .setRssnr(12).setCqi(5).setTimingAdvance(3).build())
                .build();
    }

    /** Broadcasts the battery's state as the phone does, on mains power at 3.85 V. */
    static void battery(CellTracker tracker, int level, int scale, int health, int temperature) {
        // Plugged 1 means AC power, and the temperature is in tenths of a degree, so 305 is 30.5
        // °C.
        tracker.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_PLUGGED, 1)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // Broadcast receivers run on the main looper, so run it before returning.
        idle();
    }

    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Each fix is 20 s of elapsed time after the last one.
        location.setElapsedRealtimeNanos((elapsedSeconds += 20) * 1000000000L);
        return location;
    }

    /** Hands a fix to everything that listens for the provider, as the GPS or the network does. */
    static void deliver(Location location) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Location listeners run on the main looper, so run it before returning.
        idle();
    }

    /** The lines of CellTracker's "cell" or "gps" data files, oldest file first. */
    static List<String> log(String kind) throws IOException {
        File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker")
                .listFiles((dir, name) -> name.startsWith(kind + "_data_"));
        // File names contain the creation time, so sorting by name puts the oldest file first.
        Arrays.sort(files);
        List<String> lines = new ArrayList<>();
        for (File file : files) {
            lines.addAll(Files.readAllLines(file.toPath()));
        }
        return lines;
    }

    /** The source column of each cell CSV row, headers left out. */
    static List<String> sources() throws IOException {
        List<String> sources = new ArrayList<>();
        for (String line : log("cell")) {
            if (!line.startsWith("id,")) {
                // The source is column 1 of each row.
                sources.add(line.split(",")[1]);
            }
        }
        return sources;
    }

    /** CellTracker's options menu as it opens. */
    static Menu menu(CellTracker tracker) {
        // A new menu each time, so the check marks come from CellTracker's current settings.
        Menu menu = new MenuBuilder(tracker);
        tracker.onCreateOptionsMenu(menu);
        tracker.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Clicks an item of CellTracker's options menu as a user does, through its android:onClick. */
    static MenuItem click(CellTracker tracker, int id) {
        Menu menu = menu(tracker);
        // Afterwards the returned item shows its new checked state.
        menu.performIdentifierAction(id, 0);
        return menu.findItem(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String row(CellTracker tracker, int n) {
        return ((TextView) tracker.findViewById(ROWS[n])).getText().toString();
    }

    /** Runs the main looper until row n holds the text, for answers that come from another thread. */
    static String await(CellTracker tracker, int n, String text) throws InterruptedException {
        // Waits at most 200 × 50 ms = 10 s, then returns the row as it stands, so the caller's
        // assertion shows what arrived.
        for (int i = 0; i < 200 && !row(tracker, n).contains(text); i++) {
            Thread.sleep(50);
            idle();
        }
        return row(tracker, n);
    }
}
