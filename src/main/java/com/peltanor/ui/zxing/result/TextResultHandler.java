/*
 * Result handler for scanned text that adds to ResultHandler only a title resource and a fixed
 * table of button label resources.
 */
package com.peltanor.ui.zxing.result;

import android.app.Activity;

import com.peltanor.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handles plain text results.
 */
public final class TextResultHandler extends ResultHandler {

    /**
     * Label string resources for four actions, in this array order.
     */
    private static final int[] buttonIds = new int[] {R.string.clipboard_button, R.string.browser_button,
            R.string.share_button, R.string.close_button};

    public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
    }


    @Override
    public int getTitleResId() {
        return R.string.result_title_text;
    }

}
