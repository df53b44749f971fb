// Stand-in for React Native's ReactContext: holds the native modules by name, as JavaScript finds
// them in NativeModules, and stands for the JavaScript side too: each call made on a JavaScript
// module (such as an event sent through RCTDeviceEventEmitter) is kept, in order, in jsCalls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  public final List<List<Object>> jsCalls = Collections.synchronizedList(new ArrayList<>());
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private volatile boolean mJSBundleLoaded;

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public void onJSBundleLoaded() {
    mJSBundleLoaded = true;
  }

  public boolean hasActiveReactInstance() {
    return mJSBundleLoaded;
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public List<String> getNativeModuleNames() {
    return new ArrayList<>(mNativeModules.keySet());
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
        new Class<?>[] {jsInterface}, (proxy, method, args) -> {
          jsCalls.add(Arrays.asList(args));
          return null;
        }));
  }
}
