/*
 * Thread factory that gives every thread it creates the name passed to its constructor.
 */
package com.peltanor.util;

import java.util.concurrent.ThreadFactory;

public class NamedThread implements ThreadFactory {

    String name;

    public NamedThread(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name);
    }
}
