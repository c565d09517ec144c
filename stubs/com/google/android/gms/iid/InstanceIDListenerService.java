// Stand-in for Google Play Services' InstanceIDListenerService: a plain Android service; nothing asks it to refresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the instance's tokens must be fetched again. */
    public void onTokenRefresh() {
    }
}
