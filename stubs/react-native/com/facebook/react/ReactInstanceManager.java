// Stand-in for React Native's ReactInstanceManager: creates the React context with the native
// modules of every package; JavaScript has loaded once a root view has started the app in it.
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mContext;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    mContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(mContext)) {
        mContext.registerNativeModule(module);
      }
    }
  }

  public ReactContext getCurrentReactContext() {
    return mContext;
  }
}
