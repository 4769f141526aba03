// Stand-in for React Native's ReactPackage: a package hands the host its bridge modules.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import java.util.List;

public interface ReactPackage {
  List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);
}
