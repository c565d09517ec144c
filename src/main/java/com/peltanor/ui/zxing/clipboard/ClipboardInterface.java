/*
 * Copies text to the system clipboard as a plain-text clip. copyToClipboard gets the
 * ClipboardManager through getClipboardManager and logs a warning, rather than throwing, when the
 * platform call fails.
 */
package com.peltanor.ui.zxing.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.peltanor.util.ALog;

/**
 * passing clipboard data between applications. See
 * {@link android.content.ClipboardManager}
 */
public final class ClipboardInterface {

    private static final String TAG = ClipboardInterface.class.getSimpleName();

    private ClipboardInterface() {

    }

    public static void copyToClipboard(CharSequence ost, Context context) {
        // A null text is ignored, so the current clip stays as it is.
        if (ost != null) {
            try {
                // The clip label is null. If getSystemService returns no manager, the resulting
                // NullPointerException is caught below like a platform failure.
                getClipboardManager(context).setPrimaryClip(ClipData.newPlainText(null, ost));
            } catch (NullPointerException|IllegalStateException ignored) {
                ALog.logWarning(TAG, "Clipboard bug");
            }
        }
    }

    private static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

}
