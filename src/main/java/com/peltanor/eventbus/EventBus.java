/*
 * Provides Otto buses that, before dispatch, fill fields of the posted object that carry the
 * VehicleVin or AutomaticDevice annotation, taking values from the current hardware device. The
 * annotated fields of each class are found by reflection once and then cached. AutomaticBus does
 * that injection. On the main thread it then hands the event to Otto; on any other thread it wraps
 * the call in a MainThreadRunnable, and register follows the same thread rule. LoggedBus sits on
 * top of AutomaticBus and builds a text description after each post. One shared bus is held
 * statically, and more independent buses can be made.
 */
package com.peltanor.eventbus;

import android.os.Looper;
import android.util.Log;

import com.peltanor.data.AutomaticLocation;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.Annotations;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.platform.Event;
import com.peltanor.util.MainThreadRunnable;
import com.peltanor.util.logger.AutomaticLogManager;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    /**
     * Built when the class loads; every getSharedBus caller gets this same instance, so its
     * registrations are global.
     */
    private static final LoggedBus sharedBus = new LoggedBus();

    public static LoggedBus getSharedBus() { return sharedBus; }

    /**
     * Each call returns a new bus; subscribers registered on it are not seen by the shared bus,
     * and the reverse also holds.
     */
    public static LoggedBus createBus() { return new LoggedBus(); }

    public static class LoggedBus extends AutomaticBus {

        @Override
        public void post(Object event) {
            // Dispatch comes first, so the description below is built after AutomaticBus has
            // injected fields and made its thread check.
            super.post(event);

            // builds a description of the event; it is not written anywhere
            if (!(event instanceof DeadEvent)) {
                StringBuilder debugText = new StringBuilder();

                if (event instanceof Event) {
                    Event platformEvent = (Event) event;
                    String eventName = platformEvent.name();

                    // An Event with null data adds nothing, leaving the builder empty.
                    if (platformEvent.data() != null) {
                        // Location data is reduced to its accuracy, giving for example "name,
                        // accuracy: 12.0"; other data is appended through its toString.
                        if (platformEvent.data() instanceof AutomaticLocation) {
                            debugText.append(eventName + ", accuracy: " + ((AutomaticLocation) platformEvent.data()).getAccuracy());
                        } else {
                            debugText.append(eventName + ", " + ((Event) event).data());
                        }
                    }
                } else { // just use the class name
                    String eventName = event.getClass().getSimpleName().toString();
                    debugText.append(eventName);
                }
            }
        }
    }

    public static class AutomaticBus extends Bus {

        /**
         * Maps a runtime class to its fields that carry either annotation, collected over the
         * whole superclass chain; the synchronized wrapper lets posts from several threads share
         * the map.
         */
        private final static Map<Class, List<Field>> ClassCache
                = Collections.synchronizedMap(new HashMap<Class, List<Field>>());

        private void processAnnotations(Object object) {
            List<Field> annotatedFieldsInClass = null;
            List<Field> fieldsToCache = null;
            boolean cache = false;

            // A null object throws NullPointerException here. A class already in the cache skips
            // the reflective scan, even if it was cached with an empty list.
            if (ClassCache.containsKey(object.getClass())) {
                annotatedFieldsInClass = ClassCache.get(object.getClass());
            } else {
                // first time for this class: scan all declared fields and remember the annotated ones
                Class currentClass = object.getClass();
                annotatedFieldsInClass = new ArrayList<>();
                // Walks from the object's class up to, but not including, Object; for C extends B
                // extends Object, C's declared fields come first, then B's.
                while (!currentClass.equals(Object.class)) {
                    annotatedFieldsInClass.addAll(Arrays.asList(currentClass.getDeclaredFields()));
                    currentClass = currentClass.getSuperclass();
                }

                cache = true;
                fieldsToCache = new ArrayList<>();
            }

            for (Field field : annotatedFieldsInClass) {
                field.setAccessible(true);

                // Looked up afresh for each field; when it is null the branches below write
                // nothing, but the field is still cached.
                AutomaticDevice automaticDevice = (AutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();

                // Checked before AutomaticDevice, so a field carrying both annotations receives
                // only the VIN.
                if (field.getAnnotation(Annotations.VehicleVin.class) != null) {

                    // With no device or no VIN nothing is written, and the field keeps its earlier
                    // value.
                    if (automaticDevice != null && automaticDevice.vehicleVin() != null) {
                        boolean accessible = field.isAccessible();
                        field.setAccessible(true);
                        try {
                            field.set(object, automaticDevice.vehicleVin());
                        } catch (IllegalAccessException w) {
                            AutomaticLogManager.logWithMessage(
                                    Log.DEBUG,
                                    "AutomaticBus",
                                    w.getMessage()
                            );
                        }
                        field.setAccessible(accessible);
                    }

                    // Cached whether or not a value was written, so later posts try the injection
                    // again once a device is present.
                    if (cache) {
                        fieldsToCache.add(field);
                    }

                } else if (field.getAnnotation(Annotations.AutomaticDevice.class) != null) {
                    if (automaticDevice != null) {
                        boolean accessible = field.isAccessible();
                        field.setAccessible(true);
                        try {
                            field.set(object, automaticDevice);
                        } catch (IllegalAccessException ignored) {
                        }
                        field.setAccessible(accessible);
                    }

                    if (cache) {
                        fieldsToCache.add(field);
                    }
                }
            }

            // Stored only after the first full scan; a class with no annotated fields stores an
            // empty list.
            if (cache) {
                ClassCache.put(object.getClass(), fieldsToCache);
            }
        }

        @Override
        public void post(Object object) {
            // Injection runs on the calling thread, before the thread check; if the wrapped
            // runnable calls post again, injection runs a second time.
            processAnnotations(object);

            // Only the main thread reaches Otto's post; other threads hand the call to a
            // MainThreadRunnable whose run repeats this method.
            if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                new MainThreadRunnable() {
                    @Override
                    public void run() {
                        AutomaticBus.this.post(object);
                    }
                };
            } else {
                super.post(object);
            }
        }


        @Override
        public void register(Object object) {
            // Same thread rule as post, but with no field injection.
            if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                new MainThreadRunnable() {
                    @Override
                    public void run() {
                        AutomaticBus.this.register(object);
                    }
                };
            } else {
                super.register(object);
            }
        }
    }

    /**
     * Holds one public, mutable log string.
     */
    public static class DebugLogEvent {
        public String logString;
        public DebugLogEvent(String logString) {
            this.logString = logString;
        }
    }
}
