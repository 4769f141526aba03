package ai.peldenor.vocay.frontend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log

/**
 * 在独立 :relaunch 进程中杀掉主进程并重新启动 app。
 *
 * 流程：
 *  1. 读 main 进程 pid（caller 在 Intent extra 里塞入）；
 *  2. Process.killProcess(pid) 立刻回收 main 进程；
 *  3. 用 PackageManager launch intent 重新启动主界面；
 *  4. finish() → Runtime.exit(0)，退出 :relaunch 自身。
 */
class RelaunchActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val mainPid = intent.getIntExtra(EXTRA_MAIN_PID, -1)
    // -1 means the extra was missing. The own-pid check stops this process from killing itself.
    if (mainPid > 0 && mainPid != Process.myPid()) {
      Process.killProcess(mainPid)
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    if (launch == null) {
      Log.w("VocayRelaunch", "launch intent null; skip relaunch")
    } else {
      // CLEAR_TASK drops activities left in the old task, so the app restarts from its launch
      // activity.
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TASK,
      )
      Log.d(
        "VocayRelaunch",
        "main pid=$mainPid killed → start launcher activity",
      )
      startActivity(launch)
    }
    // exit(0) follows, so the :relaunch process does not linger after finishing.
    finish()
    // 让 :relaunch 进程也退出。
    Runtime.getRuntime().exit(0)
  }

  companion object {
    /**
     * 把主进程 pid 透传给 :relaunch Activity。caller 在主进程里调用。
     */
    fun relaunch(activity: Activity) {
      // NEW_TASK allows starting from any activity. The pid is captured here, before the main
      // process is killed.
      val intent = Intent(activity, RelaunchActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(EXTRA_MAIN_PID, Process.myPid())
      activity.startActivity(intent)
    }

    private const val EXTRA_MAIN_PID = "vocay.relaunch.mainPid"
  }
}
