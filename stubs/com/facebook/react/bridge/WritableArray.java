// Stand-in for com.facebook.react.bridge.WritableArray from React Native, which is not available
// to this build. Implemented by WritableNativeArray, a plain Java list.
package com.facebook.react.bridge;

public interface WritableArray {

    void pushMap(WritableMap value);
}
