/*
 * Turns a raw ZXing scan result into a handler. ResultParser classifies the text into a
 * ParsedResult, and every result gets a TextResultHandler whatever its parsed type.
 */
package com.peltanor.ui.zxing.result;

import com.peltanor.ui.zxing.CaptureActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {

    public static ResultHandler createResultHandler(CaptureActivity activity, Result rawResult) {
        ParsedResult result = parseResult(rawResult);
        return new TextResultHandler(activity, result, rawResult);
    }

    private static ParsedResult parseResult(Result rawResult) {
        return ResultParser.parseResult(rawResult);
    }

}
