// Stand-in for Google Play Services' GcmListenerService: a plain Android service; no push channel delivers messages to it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with a received push message. */
    public void onMessageReceived(String from, Bundle data) {
    }
}
