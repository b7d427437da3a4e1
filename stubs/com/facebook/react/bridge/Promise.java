// Stand-in for com.facebook.react.bridge.Promise from React Native, which is not available to
// this build: how a module method hands its result, or an error, back to the caller.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
