package testing

import ai.peldenor.vocay.frontend.MainActivity
import ai.peldenor.vocay.frontend.MainApplication
import android.content.Intent
import android.os.Looper
import com.facebook.react.JsPromise
import com.facebook.react.ReactHost
import java.security.Permission
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does and reaches its modules through the host the app builds. */
object AppHarness {
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  val host: ReactHost
    get() = app.reactHost

  fun launcherIntent(): Intent =
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

  /** Launches the main activity from the launcher, which starts the React host. */
  fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()

  /** Calls a module function as JavaScript does and runs the main looper. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise {
    val promise = JsPromise("$module.$function")
    host.call(module, function, args.toList(), promise)
    idle()
    return promise
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs [block]; true when it asked the JVM to exit (the exit itself is stopped). */
  fun exits(block: () -> Unit): Boolean {
    val previous = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) = Unit
      override fun checkExit(status: Int) = throw ExitTrapped()
    })
    return try {
      block()
      false
    } catch (e: Throwable) {
      generateSequence(e) { it.cause }.any { it is ExitTrapped } || throw e
    } finally {
      System.setSecurityManager(previous)
    }
  }

  class ExitTrapped : SecurityException("exit")
}
