// Stand-in for Google Play Services' ActivityRecognitionApi: keeps the requested PendingIntents and intervals; there is no
// activity detector here, so nothing is sent to them (see ActivityRecognitionResult for what such an intent carries).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionApi {
    private final Map<PendingIntent, Long> requests = new HashMap<>();

    ActivityRecognitionApi() {
    }

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.put(callbackIntent, detectionIntervalMillis);
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }
}
