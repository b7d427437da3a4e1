// Stand-in for com.facebook.react.bridge.Arguments from React Native, which is not available to
// this build. Creates the plain Java map and list stand-ins.
package com.facebook.react.bridge;

public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
