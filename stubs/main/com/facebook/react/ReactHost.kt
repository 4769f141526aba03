// Stand-in for React Native's ReactHost, the JavaScript runtime's side of the app. When an activity's
// delegate starts it, it creates the React context, each bridge module of the app's packages and each
// Expo module of ExpoModulesPackage, runs their OnCreate, and forwards activity lifecycle to them.
// JavaScript's calls come in through call/createView/callView; what native code sends to JavaScript
// (module and view events, deep links) is recorded in events and handed to listener.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import expo.modules.ExpoModulesPackage
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder as Lifecycle
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinitionBuilder

class ReactHost(private val context: Context, val packages: List<ReactPackage>) {
  class Event(val source: String, val name: String, val body: Any?) {
    override fun toString() = "$source.$name $body"
  }

  val appContext = AppContext(this)
  var reactContext: ReactApplicationContext? = null
    private set
  var currentActivity: Activity? = null
    private set
  var mainComponentName: String? = null
    private set
  val nativeModules = LinkedHashMap<String, ReactContextBaseJavaModule>()
  val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  val views = LinkedHashMap<Int, Pair<ViewDefinitionBuilder<*>, View>>()
  val events = mutableListOf<Event>()
  var listener: ((Event) -> Unit)? = null
  val permissions: Permissions = HostPermissions()

  fun emit(source: String, name: String, body: Any?) {
    val event = Event(source, name, body)
    events += event
    listener?.invoke(event)
  }

  /** Starts the React context once; later starts only take the new activity. */
  fun start(activity: Activity, mainComponentName: String?) {
    currentActivity = activity
    this.mainComponentName = mainComponentName
    if (reactContext != null) return
    val react = ReactApplicationContext(context.applicationContext)
    reactContext = react
    for (reactPackage in packages) {
      reactPackage.createNativeModules(react).forEach { nativeModules[it.name] = it }
      if (reactPackage !is ExpoModulesPackage) continue
      for (moduleClass in reactPackage.modulesList) {
        val module = moduleClass.getDeclaredConstructor().newInstance()
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = module to definition
      }
    }
    modules.values.forEach { it.second.run(Lifecycle.CREATE) }
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    modules.values.forEach { it.second.run(Lifecycle.ACTIVITY_BACKGROUND) }
  }

  fun onHostDestroy(activity: Activity) {
    modules.values.forEach { it.second.run(Lifecycle.ACTIVITY_DESTROYS) }
    if (currentActivity === activity) currentActivity = null
  }

  /** A new intent with a URL reaches JavaScript's Linking as a url event. */
  fun onNewIntent(intent: Intent): Boolean {
    emit("Linking", "url", intent.dataString)
    return true
  }

  /** Tears the React context down: each module's OnDestroy runs. */
  fun destroy() {
    modules.values.forEach { it.second.run(Lifecycle.DESTROY) }
    modules.clear()
    nativeModules.clear()
    reactContext = null
  }

  /** JavaScript added the first listener to a module's events. */
  fun startObserving(module: String) {
    definition(module).run(Lifecycle.START_OBSERVING)
  }

  private fun definition(module: String) =
    modules[module]?.second ?: throw IllegalArgumentException("no module $module")

  /** Calls a function of an Expo module or a @ReactMethod of a bridge module. */
  fun call(module: String, function: String, args: List<Any?>, promise: JsPromise) {
    val bridge = nativeModules[module]
    if (bridge == null) {
      val definition = definition(module).functions[function]
        ?: throw IllegalArgumentException("no function $module.$function")
      definition.call(args, promise)
      return
    }
    val method = bridge.javaClass.methods.single { it.name == function && it.isAnnotationPresent(ReactMethod::class.java) }
    val values = method.parameterTypes.mapIndexed { i, type ->
      if (type == com.facebook.react.bridge.Promise::class.java) promise else args[i]
    }
    method.invoke(bridge, *values.toTypedArray())
  }

  /** Creates a module's view, applies its initial props, then adds it to the current activity's content. */
  fun createView(module: String, props: Map<String, Any?>): View {
    val definition = definition(module).views.single()
    val activity = currentActivity ?: throw IllegalStateException("no activity")
    val view = definition.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(activity, appContext)
    view.id = View.generateViewId()
    views[view.id] = definition to view
    updateView(view.id, props)
    content(activity).addView(view)
    return view
  }

  fun updateView(tag: Int, props: Map<String, Any?>) {
    val (definition, view) = views.getValue(tag)
    for ((name, value) in props) {
      val prop = definition.props[name] ?: throw IllegalArgumentException("no prop $name")
      val promise = JsPromise("prop $name")
      prop.call(listOf(view, value), promise)
      promise.code?.let { throw IllegalArgumentException("prop $name: ${promise.message}") }
    }
  }

  fun callView(tag: Int, function: String, args: List<Any?>, promise: JsPromise) {
    val (definition, view) = views.getValue(tag)
    val body = definition.functions[function] ?: throw IllegalArgumentException("no view function $function")
    body.call(listOf(view) + args, promise)
  }

  /** Takes the view out of the window (detached) or puts it back (attached again). */
  fun setViewAttached(tag: Int, attached: Boolean) {
    val view = views.getValue(tag).second
    if (attached) content(currentActivity!!).addView(view) else content(currentActivity!!).removeView(view)
  }

  private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!

  /** Permissions read from Android's own permission state; asking goes through the current activity. */
  private inner class HostPermissions : Permissions {
    private val askedPermissions = mutableSetOf<String>()

    private fun status(permissions: Array<out String>): Map<String, Any?> {
      val context = reactContext ?: this@ReactHost.context
      val granted = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
      val asked = permissions.all { it in askedPermissions }
      val status = if (granted) "granted" else if (asked) "denied" else "undetermined"
      return mapOf("status" to status, "granted" to granted, "canAskAgain" to (status != "denied"), "expires" to "never")
    }

    override fun getPermissions(promise: Promise, vararg permissions: String) = promise.resolve(status(permissions))

    override fun askForPermissions(promise: Promise, vararg permissions: String) {
      if (status(permissions)["granted"] == true) return promise.resolve(status(permissions))
      val activity = currentActivity as? ReactActivity
        ?: return promise.reject("E_NO_ACTIVITY", "No current activity to ask for permissions.", null)
      activity.requestPermissions(arrayOf(*permissions), PERMISSION_REQUEST) { _, asked, _ ->
        askedPermissions += asked
        promise.resolve(status(permissions))
        true
      }
    }
  }

  companion object {
    const val PERMISSION_REQUEST = 13
  }
}

/** A JavaScript promise as the runtime sees it: settled once, by either module kind. */
class JsPromise(val label: String, private val onSettle: ((JsPromise) -> Unit)? = null) :
  Promise, com.facebook.react.bridge.Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?, cause: Throwable?) = settle(null, code, message)

  private fun settle(value: Any?, code: String?, message: String?) {
    if (settled) return
    settled = true
    this.value = value
    this.code = code
    this.message = message
    onSettle?.invoke(this)
  }

  override fun toString() = if (code != null) "$label rejected $code: $message" else "$label resolved $value"
}
