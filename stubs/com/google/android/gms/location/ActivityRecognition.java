// Stand-in for Google Play Services' ActivityRecognition: the API names only; see ActivityRecognitionApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {
    /** The API a GoogleApiClient adds for activity recognition. */
    public static final Api API = new Api("ActivityRecognition.API");

    /** The activity recognition API. */
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
