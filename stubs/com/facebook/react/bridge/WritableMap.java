// Stand-in for com.facebook.react.bridge.WritableMap from React Native, which is not available to
// this build. Implemented by WritableNativeMap, a plain Java map.
package com.facebook.react.bridge;

public interface WritableMap {

    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putArray(String key, WritableArray value);

    void putMap(String key, WritableMap value);
}
