// Stand-in for com.facebook.react.ReactNativeHost from React Native, whose JavaScript runtime
// cannot run in this build. It creates one ReactApplicationContext and the native modules of the
// packages on first use (ReactActivity.onCreate) and keeps them, so a run or a test can reach a
// module with getNativeModule and the events it emitted with getReactContext().getEmittedEvents().
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;
    private ReactApplicationContext reactContext;
    private final List<NativeModule> nativeModules = new ArrayList<>();

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /**
     * Stand-in member: returns the context, creating it and every package's native modules on the
     * first call.
     */
    public synchronized ReactApplicationContext getReactContext() {
        if (reactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                nativeModules.addAll(reactPackage.createNativeModules(context));
            }
            reactContext = context;
        }
        return reactContext;
    }

    /**
     * Stand-in member: the created module of the given class, or null when none was created.
     */
    public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }
}
