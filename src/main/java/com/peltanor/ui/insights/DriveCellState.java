/*
 * Enumerates drive-status rows, each bound to a string resource except NONE. loadStrings copies
 * every resource string into its constant once per process, toString returns that text or an empty
 * string, and currentVin is a shared static that InsightsFragment compares against the active
 * vehicle's VIN.
 */
package com.peltanor.ui.insights;

import android.content.res.Resources;
import android.text.TextUtils;

import com.peltanor.R;

public enum DriveCellState {
    NONE(-1),
    DRIVING(R.string.current_trip_driving),
    LOCATING(R.string.current_trip_locating),
    PROCESSING(R.string.current_trip_processing),
    MISSING_TRIPS(R.string.current_trip_missing_trip),
    PROCESSING_ERROR(R.string.current_trip_processing_error);

    private final int stringResId;
    private String text;

    private static boolean resourcesLoaded = false;
    public static void loadStrings(Resources resources) {
        if (!resourcesLoaded) {
            for (DriveCellState state : DriveCellState.values()) {
                // NONE's -1 fails this test, so its text stays null and toString prints it as an
                // empty string.
                if (state.stringResId > 0) {
                     state.text = resources.getString(state.stringResId);
                }
            }
            resourcesLoaded = true;
        }
    }
    private DriveCellState(int stringResId) {
        this.stringResId = stringResId;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(text) ? "" : text;
    }

    public static String currentVin  = "";
}
