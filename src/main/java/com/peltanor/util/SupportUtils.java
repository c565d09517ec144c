/*
 * Opens a chooser for an email to the support addresses; emailSupport and contactSupport only call
 * sendSupportEmail.
 */
package com.peltanor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens an email to support (Utils.supportEmails). The three names are the same action.
 */
public class SupportUtils {

    public static void sendSupportEmail(Activity activity) {
        // The mailto address is entry 0, so supportEmails needs at least one entry; EXTRA_EMAIL
        // passes the whole list.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Utils.supportEmails[0], null));
        i.putExtra(Intent.EXTRA_EMAIL, Utils.supportEmails);
        try {
            // When the start fails with ActivityNotFoundException, a short toast is shown instead.
            activity.startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void emailSupport(Activity activity) {
        sendSupportEmail(activity);
    }

    public static void contactSupport(Activity activity) {
        sendSupportEmail(activity);
    }
}
