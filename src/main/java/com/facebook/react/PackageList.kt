package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

/** The app's autolinked packages: the one that carries the app's Expo modules. */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(ExpoModulesPackage())
}
