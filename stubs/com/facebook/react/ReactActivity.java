// Stand-in for com.facebook.react.ReactActivity from React Native, whose JavaScript runtime and
// native libraries cannot run in this build. A plain Android host: onCreate builds the delegate,
// sets the delegate's root view as the content view and, through the Application's
// ReactNativeHost, creates the native modules of the app's packages. No JavaScript is loaded.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

    private ReactActivityDelegate delegate;

    /** The JavaScript component to render; null unless the activity names one. */
    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = createReactActivityDelegate();
        setContentView(delegate.createRootView());
        // The host keeps one context and one set of modules per application, so a recreated
        // activity reuses them.
        ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }
}
