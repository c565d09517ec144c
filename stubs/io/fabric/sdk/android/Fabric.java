// Stand-in for Fabric: keeps the kits and app identifier it is given and logs the start; no service behind it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric instance;

    private final Context context;
    private final Crashlytics[] kits;
    private final String appIdentifier;

    private Fabric(Context context, Crashlytics[] kits, String appIdentifier) {
        this.context = context;
        this.kits = kits;
        this.appIdentifier = appIdentifier;
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (instance == null) {
            instance = fabric;
            // Kits are only counted and logged here, whereas Fabric starts each kit at this point.
            Log.i("Fabric", "Initialized with " + fabric.kits.length + " kit(s) for " + fabric.appIdentifier);
        }
        return instance;
    }

    public static class Builder {
        private final Context context;
        private Crashlytics[] kits = new Crashlytics[0];
        private String appIdentifier;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Crashlytics... kits) {
            this.kits = kits;
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, appIdentifier != null ? appIdentifier : context.getPackageName());
        }
    }
}
