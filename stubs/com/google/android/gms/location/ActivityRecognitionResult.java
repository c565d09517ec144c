// Stand-in for Google Play Services' ActivityRecognitionResult: read from an intent that carries, under EXTRA_ACTIVITY_RESULT,
// a Bundle with the int "type" and "confidence" of the most probable activity and the long "time".
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

public class ActivityRecognitionResult {
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;
    private final long time;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getBundleExtra(EXTRA_ACTIVITY_RESULT) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Bundle result = intent.getBundleExtra(EXTRA_ACTIVITY_RESULT);
        return new ActivityRecognitionResult(
                new DetectedActivity(result.getInt("type", DetectedActivity.UNKNOWN), result.getInt("confidence")),
                result.getLong("time"));
    }

    /** The most probable activity. */
    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult[" + mostProbableActivity + ", time " + time + "]";
    }
}
