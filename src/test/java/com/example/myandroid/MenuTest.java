/*
 * Clicks items of CellTracker's options menu through Phone.click and checks what each one does.
 * The items save and reopen the log files, show the version, switch settings that persist across a
 * restart, exit the app, and a long press on row 1 opens an info dialog. Phone.click builds and
 * prepares a fresh menu for every click, and the item it returns shows the state after the click.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Reads an item's checked state from a freshly prepared menu, without clicking it.
     */
    private static boolean checked(CellTracker tracker, int id) {
        return Phone.menu(tracker).findItem(id).isChecked();
    }

    @Test
    public void saveWritesItsRowAndReopensBothFiles() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Sleeping over a second gives the reopened files names that differ from those made at
        // start.
        Thread.sleep(1100); // the new files are named by the second
        Phone.click(tracker, R.id.menuSave);
        List<String> cells = Phone.log("cell");
        // The header line appears twice, once per cell file, and the newest file holds only its
        // header.
        assertEquals(Collections.frequency(cells, cells.get(0)), 2); // two files, each with its header
        assertEquals(cells.get(0), cells.get(cells.size() - 1));
        // The last row of the first file is the save row, with id 2 and source 15.
        assertTrue(cells.get(cells.size() - 2), cells.get(cells.size() - 2).startsWith("2,15,"));
        assertNotNull(tracker.cellStream);
        assertNotNull(tracker.gpsStream);
        // The toast names the GPS file that was closed, with an eight-digit and a six-digit stamp,
        // and reports 0 lines.
        assertTrue(ShadowToast.getTextOfLatestToast().toString(),
                ShadowToast.getTextOfLatestToast().toString().matches("Saved: .*/CellTracker/gps_data_\\d{8}_\\d{6}.csv with 0 lines"));
    }

    @Test
    public void versionShowsTheManifestsVersionAndFlushHidesTheActionBar() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        Phone.click(tracker, R.id.menuVersion);
        // The toast joins version name 1.0 and version code 1 with two spaces.
        assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
        assertTrue(tracker.getActionBar().isShowing());
        // Flush also hides the action bar.
        Phone.click(tracker, R.id.menuFlush);
        assertFalse(tracker.getActionBar().isShowing());
    }

    @Test
    public void settingsChangeFromTheMenuAndAreKeptAcrossARestart() throws Exception {
        ActivityController<CellTracker> controller = Phone.start(Phone.gsm(7033, 17811));
        CellTracker tracker = controller.get();
        // Each toggle starts checked, so the first click turns it off.
        assertFalse(Phone.click(tracker, R.id.menuSatellite).isChecked());
        assertFalse(tracker.mapView.isSatellite());
        assertFalse(Phone.click(tracker, R.id.menuCenter).isChecked());
        assertFalse(Phone.click(tracker, R.id.menuLargeStep).isChecked());
        assertFalse(Phone.click(tracker, R.id.menuLongTime).isChecked());
        LocationManager locationManager = (LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE);
        boolean smallStep = false;
        // With large steps and long times off, at least one GPS request asks for updates every
        // 1000 ms and 10 m; the |= keeps a match found in any request.
        for (LocationRequest request : shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            smallStep |= request.getIntervalMillis() == 1000 && request.getMinUpdateDistanceMeters() == 10;
        }
        assertTrue(smallStep);

        // Turning cell logging off closes the cell file; turning it on again opens a new file.
        assertFalse(Phone.click(tracker, R.id.menuCell).isChecked());
        assertNull(tracker.cellStream);
        assertTrue(Phone.click(tracker, R.id.menuCell).isChecked());
        assertNotNull(tracker.cellStream);
        List<String> cells = Phone.log("cell");
        assertTrue(cells.get(cells.size() - 1).startsWith("id,source,")); // the new file has its header
        assertFalse(Phone.click(tracker, R.id.menuGps).isChecked());
        // With GPS logging off the GPS file stays open because NMEA logging still writes to it;
        // only with both off is it closed.
        assertNotNull(tracker.gpsStream); // NMEA still writes to the same file
        assertFalse(Phone.click(tracker, R.id.menuNmea).isChecked());
        assertNull(tracker.gpsStream);
        // Destroying the activity and starting a new one shows whether the toggles were saved.
        controller.pause().stop().destroy();

        CellTracker restarted = Phone.start(Phone.gsm(7033, 17811)).get();
        assertFalse(checked(restarted, R.id.menuSatellite));
        assertFalse(checked(restarted, R.id.menuCenter));
        assertFalse(checked(restarted, R.id.menuLargeStep));
        assertFalse(checked(restarted, R.id.menuLongTime));
        assertTrue(checked(restarted, R.id.menuCell));
        assertFalse(checked(restarted, R.id.menuGps));
        assertFalse(checked(restarted, R.id.menuNmea));
        assertNull(restarted.gpsStream);
    }

    @Test
    public void exitWritesItsRowsClosesTheFilesAndSavesBeforeEndingTheProcess() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Set directly, so the saved preference at the end proves that exit stores the current
        // setting.
        tracker.centering = false;
        // Turns the app's call to System.exit into a SecurityException whose message holds the
        // status. checkPermission allows everything else, including removing this manager in the
        // finally block.
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(refuseExit);
        String ended = null;
        try {
            Phone.click(tracker, R.id.menuExit);
        } catch (RuntimeException e) {
            // The exception may arrive wrapped by the click and menu handling, so the whole cause
            // chain is searched.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof SecurityException) {
                    ended = cause.getMessage();
                }
            }
        } finally {
            // Removing the manager lets later tests and the JVM exit normally.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", ended);
        List<String> sources = Phone.sources();
        // Rows with sources 16 and 11 are the last ones written before the exit.
        assertEquals("16", sources.get(sources.size() - 2));
        assertEquals("11", sources.get(sources.size() - 1));
        assertNull(tracker.cellStream);
        assertNull(tracker.gpsStream);
        // The default of true would be read if exit had not saved the preference.
        assertFalse(tracker.getPreferences(Context.MODE_PRIVATE).getBoolean("Centering", true));
    }

    @Test
    public void longPressOnRowOneShowsTheInfoDialogOnlyOnce() throws Exception {
        CellTracker tracker = Phone.start(Phone.gsm(7033, 17811)).get();
        // Both long presses are handled, but the second opens no new dialog.
        assertTrue(tracker.findViewById(R.id.txt_message_1).performLongClick());
        assertTrue(tracker.findViewById(R.id.txt_message_1).performLongClick());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text includes a line about the screen.
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains("\nScreen: "));
    }
}
