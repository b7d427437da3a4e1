// Stand-in for com.facebook.react.bridge.ReactApplicationContext from React Native, whose
// JavaScript runtime cannot run in this build: a ReactContext around the application context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
