package com.peltanor.ui.zxing.integration;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Starts a barcode scan through the "com.google.zxing.client.android.SCAN" intent and reads its
 * result back. The scan is started from the given fragment, so the result arrives in that
 * fragment's onActivityResult, where {@link #parseActivityResult} turns it into an IntentResult.
 */
public final class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private final Activity activity;
    private final Fragment fragment;

    public IntentIntegrator(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Opens the scanner for a result. Without a fragment the activity receives the result.
     */
    public void initiateScan() {
        Intent intentScan = new Intent(ACTION_SCAN);
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (fragment != null) {
            fragment.startActivityForResult(intentScan, REQUEST_CODE);
        } else {
            activity.startActivityForResult(intentScan, REQUEST_CODE);
        }
    }

    /**
     * @return null when the request code is not the scan's; otherwise the scan result, whose
     * contents are null when the scan was cancelled
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(SCAN_RESULT), intent.getStringExtra(SCAN_RESULT_FORMAT));
        }
        return new IntentResult(null, null);
    }
}
