// Stand-in for Firebase (a sign-in and analytics service, not rebuilt): keeps the apps initialised.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
  companion object {
    private val apps = mutableListOf<FirebaseApp>()

    @JvmStatic
    fun getApps(context: Context): List<FirebaseApp> = apps.toList()

    @JvmStatic
    fun initializeApp(context: Context): FirebaseApp = FirebaseApp().also { apps += it }
  }
}
