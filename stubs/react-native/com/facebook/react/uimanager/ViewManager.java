// Stand-in for React Native's ViewManager: named by ReactPackage; nothing here renders views.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {}
