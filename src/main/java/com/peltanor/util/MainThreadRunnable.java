package com.peltanor.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Abstract Runnable class which will always execute on the main thread.
 */
public abstract class MainThreadRunnable implements Runnable {

    public MainThreadRunnable() {
        super();
        // Posts itself on construction. run() executes later on the main looper, never inside the
        // constructor.
        new Handler(Looper.getMainLooper()).post(this);
    }

}
