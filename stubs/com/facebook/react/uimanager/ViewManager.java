// Stand-in for com.facebook.react.uimanager.ViewManager from React Native, which is not available
// to this build. Only the type is used (ReactPackage.createViewManagers); no views are managed.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
