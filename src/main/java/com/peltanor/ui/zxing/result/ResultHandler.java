package com.peltanor.ui.zxing.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Base for the handlers of a decoded barcode: holds the activity, the parsed result and the raw
 * result it came from.
 */
public abstract class ResultHandler {

    protected final Activity activity;
    protected final ParsedResult result;
    protected final Result rawResult;

    ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this.activity = activity;
        this.result = result;
        this.rawResult = rawResult;
    }

    /**
     * String resource id of the title shown for this kind of result.
     */
    public abstract int getTitleResId();
}
