// Stand-in for com.facebook.react.ReactRootView from React Native, whose renderers cannot run in
// this build. A plain, empty FrameLayout that records the renderer choice.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    private boolean fabric;

    public ReactRootView(Context context) {
        super(context);
    }

    public void setIsFabric(boolean isFabric) {
        this.fabric = isFabric;
    }
}
