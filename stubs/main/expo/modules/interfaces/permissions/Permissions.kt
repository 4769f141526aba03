// Stand-in for Expo's permissions interface; the host's implementation reads Android's real
// permission state and asks through the current activity.
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun getPermissions(promise: Promise, vararg permissions: String)

  fun askForPermissions(promise: Promise, vararg permissions: String)

  companion object {
    @JvmStatic
    fun getPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
      manager?.getPermissions(promise, *permissions) ?: promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
    }

    @JvmStatic
    fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
      manager?.askForPermissions(promise, *permissions) ?: promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
    }
  }
}
