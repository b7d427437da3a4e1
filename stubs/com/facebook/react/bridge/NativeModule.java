// Stand-in for com.facebook.react.bridge.NativeModule from React Native, which is not available
// to this build: a module the host creates from a package, known to JavaScript by its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
