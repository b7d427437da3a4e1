// Stand-in for com.facebook.react.ReactActivityDelegate from React Native, whose JavaScript
// runtime cannot run in this build. It only gives its activity as context and builds the root
// view; no JavaScript component is started, so the component name is not used.
package com.facebook.react;

import android.content.Context;

public class ReactActivityDelegate {

    private final ReactActivity activity;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
    }

    protected Context getContext() {
        return activity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }
}
