// Stand-in for React Native's ReactActivityDelegate: onCreate loads the app, that is, sets a root
// view as the activity's content and starts in it the component this delegate names.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    ReactRootView rootView = new ReactRootView(mActivity);
    rootView.startReactApplication(host.getReactInstanceManager(), mMainComponentName, null);
    mActivity.setContentView(rootView);
  }
}
