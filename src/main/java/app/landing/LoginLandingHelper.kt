package app.landing

import android.app.Activity
import android.widget.Button

import cn.jiguang.verifysdk.api.AuthPageActivity

/**
 * The app's side of the SDK's auth page: its texts and custom views, and leaving it for the
 * landing screen underneath.
 *
 * Texts: "title", "loginButton", "otherLogin" (a link that leaves for the app's other logins,
 * which rejects as cancel) and "actions" (id → label; each a button whose id loginAuth resolves
 * as customAction).
 */
object LoginLandingHelper {
    /** Leaves the shown auth page for the landing screen, without the SDK's dismiss. */
    @JvmStatic
    fun activateLanding(activity: Activity) {
        activity.finish()
    }

    /** Applies the module's current texts to the shown auth page; nothing when none is shown. */
    @JvmStatic
    fun refreshTexts(module: CarrierAuthModule) {
        val page = module.getAuthActivity() as? AuthPageActivity ?: return
        val texts = module.getTexts()
        (texts["title"] as? String)?.let { page.titleView.text = it }
        (texts["loginButton"] as? String)?.let { page.loginButton.text = it }
        page.customViews.removeAllViews()
        (texts["otherLogin"] as? String)?.let {
            page.customViews.addView(
                Button(page).apply {
                    text = it
                    setOnClickListener {
                        module.setLandingLoginChosen(true)
                        module.dismissAuthPageNow()
                    }
                },
            )
        }
        (texts["actions"] as? Map<*, *>)?.forEach { (id, label) ->
            page.customViews.addView(
                Button(page).apply {
                    text = label.toString()
                    setOnClickListener {
                        module.setLandingAction(id.toString())
                        module.dismissAuthPageNow()
                    }
                },
            )
        }
    }
}
