// Stand-in for com.facebook.react.ReactApplication from React Native, which is not available to
// this build: the Application that owns the ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
