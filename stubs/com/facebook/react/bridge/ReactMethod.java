// Stand-in for com.facebook.react.bridge.ReactMethod from React Native, which is not available to
// this build. Marks the module methods that JavaScript may call; nothing here reads it, but it is
// kept at run time so a run or a test can list them.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
