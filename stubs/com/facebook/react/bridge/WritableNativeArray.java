// Stand-in for com.facebook.react.bridge.WritableNativeArray from React Native, whose native
// library is not available to this build. A plain Java list; toString prints the content.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {

    @Override
    public void pushMap(WritableMap value) {
        add(value);
    }
}
