// Stand-in for React Native's PermissionListener: receives the answer to a runtime permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
