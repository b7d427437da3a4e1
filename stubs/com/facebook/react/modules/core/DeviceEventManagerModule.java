// Stand-in for com.facebook.react.modules.core.DeviceEventManagerModule from React Native, whose
// JavaScript runtime cannot run in this build. Only its emitter interface is used; the emitter
// itself comes from ReactContext.getJSModule and records what is emitted.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
