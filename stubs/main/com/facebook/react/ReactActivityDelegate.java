// Stand-in for React Native's ReactActivityDelegate: ties an activity to the application's React host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start(mActivity, getMainComponentName());
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public boolean onNewIntent(Intent intent) {
    return getReactHost().onNewIntent(intent);
  }

  /** JavaScript has no back handler here, so the activity's default back handling runs. */
  public boolean onBackPressed() {
    getReactHost().emit("DeviceEventManager", "hardwareBackPress", null);
    ((ReactActivity) mActivity).invokeDefaultOnBackPressed();
    return true;
  }
}
