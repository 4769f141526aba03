// The start: stand-in for the JavaScript side of the app. Under Robolectric it starts the app as
// Android does (the Application from the manifest, then the launcher activity), then runs each line of
// the calls file named by -Dcalls, printing results, rejections and what native code sends to JS.
// Lines are listed in README.md; stubs/console/example.calls is an example.
import ai.peldenor.vocay.frontend.MainActivity
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.JsPromise
import java.io.File
import java.security.Permission
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin
import memory.PssShadow
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PssShadow::class])
class HostConsole {
  private val activities = mutableListOf<ActivityController<out Activity>>()
  private lateinit var main: ActivityController<MainActivity>
  private val answered = mutableSetOf<Any>()

  private val foreground: Activity
    get() = activities.last { !it.get().isFinishing && !it.get().isDestroyed }.get()

  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=<file>"))
    val previous = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) = Unit
      override fun checkExit(status: Int) = throw AppHarness.ExitTrapped()
    })
    try {
      ShadowAlarmManager.setAutoSchedule(true)
      tone(0.0)
      main = guarded { AppHarness.launch() }!!
      activities += main
      AppHarness.host.listener = { println("  -> ${it.source}.${it.name} ${json(it.body)}") }
      println("started ${main.get().javaClass.simpleName}")
      for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
        println("> $line")
        guarded { runLine(line.replace("\$last", last.orEmpty())) }
        guarded { settle() }
      }
    } finally {
      System.setSecurityManager(previous)
    }
  }

  private fun <T> guarded(block: () -> T): T? = try {
    block()
  } catch (e: Throwable) {
    if (generateSequence(e) { it.cause }.any { it is AppHarness.ExitTrapped }) println("  process exit(0)")
    else println("  error: ${generateSequence(e) { it.cause }.last()}")
    null
  }

  /** Runs the main looper and launches the activities the app started. */
  private fun settle() {
    AppHarness.idle()
    while (true) {
      val intent = shadowOf(AppHarness.app).nextStartedActivity ?: break
      // The system's own screens (such as the permission prompt) are answered by other lines.
      if (intent.component == null) continue
      println("  started ${intent.component?.className} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
      val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
      activities += controller
      guarded { controller.setup() }
      AppHarness.idle()
    }
    device()
  }

  private var posted = mapOf<String, Notification>()
  private var broadcasts = 0

  /** Prints each notification posted or removed, and each launcher badge count sent, since the last look. */
  private fun device() {
    val now = AppHarness.app.getSystemService(NotificationManager::class.java)!!.activeNotifications
      .associate { "${it.tag} ${it.id}" to it.notification }
    for ((key, n) in now) if (posted[key] !== n) {
      println("  notification $key ${n.channelId} ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
    (posted.keys - now.keys).forEach { println("  notification $it removed") }
    posted = now
    val sent = shadowOf(AppHarness.app).broadcastIntents
    sent.drop(broadcasts).filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
      .forEach { println("  badge ${it.getIntExtra("badge_count", 0)}") }
    broadcasts = sent.size
  }

  private fun runLine(line: String) {
    val parts = line.split(" ", limit = 3)
    val rest = line.substringAfter(" ", "")
    val host = AppHarness.host
    when (parts[0]) {
      "call" -> {
        val promise = JsPromise("${parts[1]}.${parts[2].substringBefore(" ")}") {
          println("  $it")
          (it.value as? String)?.let { value -> last = value }
        }
        host.call(parts[1], parts[2].substringBefore(" "), list(parts[2].substringAfter(" ", "[]")), promise)
      }
      "listen" -> host.startObserving(parts[1])
      "view" -> println("  view ${host.createView(parts[1], map(parts.getOrElse(2) { "{}" })).id}")
      "props" -> host.updateView(parts[1].toInt(), map(parts[2]))
      "viewcall" -> {
        val fn = parts[2].substringBefore(" ")
        host.callView(parts[1].toInt(), fn, list(parts[2].substringAfter(" ", "[]")), JsPromise(fn) { println("  $it") })
      }
      "detach", "attach" -> host.setViewAttached(parts[1].toInt(), parts[0] == "attach")
      "link" -> main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
      "start" -> {
        val intent = Intent().setClassName(AppHarness.app, parts[1])
        map(parts.getOrElse(2) { "{}" }).forEach { (k, v) ->
          when (v) {
            is Boolean -> intent.putExtra(k, v)
            is Number -> if (v.toDouble() % 1 == 0.0) intent.putExtra(k, v.toInt()) else intent.putExtra(k, v.toDouble())
            else -> intent.putExtra(k, v?.toString())
          }
        }
        AppHarness.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      "grant", "deny" -> {
        if (parts[0] == "grant") shadowOf(AppHarness.app).grantPermissions(parts[1])
        else shadowOf(AppHarness.app).denyPermissions(parts[1])
        val request = shadowOf(foreground).lastRequestedPermission
        if (request != null && answered.add(request)) {
          val results = request.requestedPermissions.map { foreground.checkSelfPermission(it) }.toIntArray()
          foreground.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
      }
      "install" -> shadowOf(AppHarness.app.packageManager).installPackage(
        PackageInfo().apply {
          packageName = parts[1]
          longVersionCode = parts.getOrNull(2)?.toLong() ?: 0
          applicationInfo = ApplicationInfo().apply { packageName = parts[1] }
        },
      )
      "installer" -> parts[1].takeIf { it != "none" }.let {
        shadowOf(AppHarness.app.packageManager).setInstallSourceInfo(AppHarness.app.packageName, it, it)
      }
      "sim" -> shadowOf(AppHarness.app.getSystemService(TelephonyManager::class.java)).setSimOperator(parts[1])
      "trim" -> AppHarness.app.onTrimMemory(parts[1].toInt())
      "lowmemory" -> AppHarness.app.onLowMemory()
      "memory" -> {
        val memory = ActivityManager.MemoryInfo().apply { availMem = parts[1].toLong() }
        shadowOf(AppHarness.app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        PssShadow.dalvikPssKb = parts[2].toInt()
      }
      "volume" -> AppHarness.app.getSystemService(AudioManager::class.java)!!.setStreamVolume(parts[1].toInt(), parts[2].toInt(), 0)
      "advance" -> shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(parts[1].toLong()))
      "tone" -> tone(parts[1].toDouble())
      "wait" -> Thread.sleep(parts[1].toLong())
      "set" -> setState(parts[1], parts[2].substringBefore(" "), JSONArray("[${parts[2].substringAfter(" ")}]").get(0))
      "get" -> getState(parts[1], parts[2])
      "click" -> {
        val view = find(foreground.window.decorView) { it is TextView && it.text.toString() == rest }
        println("  click ${view?.performClick() ?: "no view shows '$rest'"}")
      }
      "back" -> foreground.onBackPressed()
      "touch" -> {
        val now = SystemClock.uptimeMillis()
        main.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
      }
      "focus" -> main.get().onWindowFocusChanged(parts[1].toBoolean())
      "lifecycle" -> main.javaClass.getMethod(parts[1]).invoke(main)
      "configure" -> {
        val config = Configuration(AppHarness.app.resources.configuration).apply { smallestScreenWidthDp = parts[1].toInt() }
        main.configurationChange(config)
      }
      "screen" -> {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(foreground.windowManager).views
          .filter { window -> activities.none { it.get().window.decorView === window } }
        for (window in listOf(foreground.window.decorView) + windows) {
          val texts = mutableListOf<CharSequence>()
          find(window) { if (it is TextView && it.isShown) texts += it.text; false }
          val name = if (window === foreground.window.decorView) foreground.javaClass.simpleName else "window over it"
          println("  screen $name: ${texts.joinToString(" | ")}")
        }
      }
      "destroy" -> host.destroy()
      "state" -> println(
        "  splash=${expo.modules.splashscreen.SplashScreenManager.isShown} " +
          "orientation=${main.get().requestedOrientation} resumes=${MainActivity.resumeCount} " +
          "foreground=${foreground.javaClass.simpleName}",
      )
      else -> error("unknown line")
    }
  }

  /** The microphone hears a sine of [hz] (0: silence), 10 ms a read, paced in real time. */
  private fun tone(hz: Double) = ShadowAudioRecord.setSourceProvider { record ->
    object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        val samples = minOf(size / 2, record.sampleRate / 100)
        for (i in 0 until samples) {
          val v = (12000 * sin(2 * PI * hz * phase++ / record.sampleRate)).toInt()
          b[off + 2 * i] = v.toByte()
          b[off + 2 * i + 1] = (v shr 8).toByte()
        }
        Thread.sleep(10)
        return samples * 2
      }
    }
  }

  private var phase = 0L

  /** The last string a call resolved with, which `$last` in a line stands for. */
  private var last: String? = null

  private fun setState(className: String, property: String, value: Any?) {
    val type = Class.forName(className)
    val target = instance(type)
    val setter = type.methods.firstOrNull { it.name == "set" + property.replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 1 }
    if (setter != null) {
      setter.invoke(target, convert(value, setter.parameterTypes[0]))
    } else {
      val field = type.getDeclaredField(property).apply { isAccessible = true }
      field.set(target, convert(value, field.type))
    }
    println("  $className.$property = $value")
  }

  private fun instance(type: Class<*>) = runCatching { type.getField("INSTANCE").get(null) }.getOrNull()

  /** Prints a stand-in's state, found as setState finds it: its getter, else its field. */
  private fun getState(className: String, property: String) {
    val type = Class.forName(className)
    val getter = type.methods.firstOrNull { it.name == "get" + property.replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 0 }
    val value = if (getter != null) getter.invoke(instance(type)) else type.getDeclaredField(property).apply { isAccessible = true }.get(instance(type))
    println("  $className.$property = ${json(value)}")
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == JSONObject.NULL -> null
    type == Int::class.java || type == Integer::class.java -> (value as Number).toInt()
    type == Long::class.java || type == java.lang.Long::class.java -> (value as Number).toLong()
    type == Double::class.java || type == java.lang.Double::class.java -> (value as Number).toDouble()
    else -> value
  }

  private fun find(view: View, match: (View) -> Boolean): View? {
    if (match(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
    return null
  }

  private fun list(text: String): List<Any?> = unwrap(JSONArray(text)) as List<Any?>

  @Suppress("UNCHECKED_CAST")
  private fun map(text: String): Map<String, Any?> = unwrap(JSONObject(text)) as Map<String, Any?>

  /** JSON as JavaScript hands it over: objects as maps, arrays as lists, numbers as Double. */
  private fun unwrap(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }

  private fun json(value: Any?): String = when (value) {
    null -> "null"
    is Map<*, *> -> JSONObject(value).toString()
    else -> value.toString()
  }
}
