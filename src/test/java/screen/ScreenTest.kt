/*
 * Tests screen helpers: drawable lookup by name, mapping an event to its registration name, the
 * reordering flag on a transaction, and finding a ScreenStack through first children.
 */
package screen

import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.swmansion.rnscreens.ScreenStack
import events.ScreenEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test fun resolveDrawableTriesAppThenAndroid() {
    // The lookup tries the app's resources and then Android's. A miss returns null and logs the
    // name under the TabScreen tag.
    assertNotNull(resolveDrawable(context, "ic_stat_reminder"))
    assertNotNull(resolveDrawable(context, "ic_delete"))
    assertNull(resolveDrawable(context, "no_such_drawable"))
    assertTrue(ShadowLog.getLogsForTag("TabScreen").any { "no_such_drawable" in it.msg })
  }

  @Test fun eventPairCarriesRegistrationName() {
    // Here the event topWillAppear is registered as onWillAppear.
    assertEquals("topWillAppear" to mapOf("registrationName" to "onWillAppear"), toEventPair(ScreenEvent("topWillAppear")))
  }

  @Test fun reorderedTransactionAllowsReordering() {
    assertTrue(FragmentManager().beginReorderedTransaction().reorderingAllowed)
  }

  @Test fun viewFinderFollowsFirstChildrenOnly() {
    val screen = ScreenStack(context)
    assertSame(screen, ViewFinder.findScreenStack(FrameLayout(context).apply { addView(screen) }))
    // The ScreenStack is the second child, and the search follows only first children, so it finds
    // nothing.
    val side = FrameLayout(context).apply { addView(FrameLayout(context)); addView(ScreenStack(context)) }
    assertNull(ViewFinder.findScreenStack(side))
  }
}
