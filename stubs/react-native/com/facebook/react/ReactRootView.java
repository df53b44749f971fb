// Stand-in for React Native's ReactRootView: a plain view; starting the app in it marks the
// JavaScript as loaded and keeps the name of the component started.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(
      ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mJSModuleName = moduleName;
    reactInstanceManager.getCurrentReactContext().onJSBundleLoaded();
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }
}
