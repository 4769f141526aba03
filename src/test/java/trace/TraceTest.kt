/*
 * Checks that the Trace wrapper records sections in android.os.Trace and that isTracing follows an
 * enabled tag check. TagShadow answers that native check from the tags bitmask.
 */
package trace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTrace

// Robolectric leaves SDK 35's native tag check at false: answer it from tags.
@Implements(android.os.Trace::class)
class TagShadow : ShadowTrace() {
  companion object {
    var tags = 0L
    /**
     * Infix and binds tighter than !=, so this is true when tag shares any set bit with tags.
     */
    @JvmStatic @Implementation fun nativeIsTagEnabled(tag: Long) = tags and tag != 0L
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TagShadow::class])
class TraceTest {
  @Test fun sectionsAndTracingGoToAndroidTrace() {
    // Clears sections recorded by earlier tests.
    ShadowTrace.reset()
    Trace.beginSection("load")
    assertEquals(listOf("load"), ShadowTrace.getCurrentSections().toList())
    Trace.endSection()
    assertEquals(listOf("load"), ShadowTrace.getPreviousSections().toList())
    // 1 shl 12 is 4096. isTracing is true with that bit set and false with only bit 0 set, so the
    // tag it checks includes bit 12 and not bit 0.
    TagShadow.tags = 1L shl 12
    assertTrue(Trace.isTracing())
    TagShadow.tags = 1L
    assertFalse(Trace.isTracing())
  }
}
