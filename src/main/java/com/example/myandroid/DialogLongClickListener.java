/*
 * Opens the tracker's info dialog on a long press, on Honeycomb and later only, if it is not
 * already showing.
 */
package com.example.myandroid;

import android.os.Build;
import android.view.View;

final class DialogLongClickListener implements View.OnLongClickListener {
    final CellTracker tracker;

    DialogLongClickListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true marks the long click as handled; on older versions false lets it pass on
        // to other handling.
        boolean didit = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  {
            if (!tracker.infoDialog.isShowing()) {
                tracker.infoDialog.show();
            }
            didit = true;
        }
        return didit;
    }
}
