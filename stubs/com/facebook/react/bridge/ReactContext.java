// Stand-in for com.facebook.react.bridge.ReactContext from React Native, whose JavaScript runtime
// cannot run in this build. A ContextWrapper whose only JavaScript module is the device event
// emitter; the emitter records every (event name, data) pair, in order, for a run or a test to
// read with getEmittedEvents() and print.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private static final String TAG = "ReactContext";

    private final List<EmittedEvent> emittedEvents = new CopyOnWriteArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    EmittedEvent event = new EmittedEvent(eventName, data);
                    emittedEvents.add(event);
                    Log.i(TAG, "emit " + event);
                }
            };

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName()
                + " in this stand-in");
    }

    /**
     * Stand-in member: a copy of the events emitted so far, oldest first.
     */
    public List<EmittedEvent> getEmittedEvents() {
        return new ArrayList<>(emittedEvents);
    }

    /**
     * Stand-in member: one emitted event.
     */
    public static final class EmittedEvent {
        public final String eventName;
        public final Object data;

        EmittedEvent(String eventName, Object data) {
            this.eventName = eventName;
            this.data = data;
        }

        @Override
        public String toString() {
            return eventName + " " + data;
        }
    }
}
