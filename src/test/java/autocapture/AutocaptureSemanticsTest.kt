/*
 * Checks that the noCaptureKey property and its getter return the same object, and that the key
 * has the expected name.
 */
package autocapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AutocaptureSemanticsTest {
  @Test fun noCaptureKeyIsOneNamedKey() {
    assertSame(AutocaptureSemantics.noCaptureKey, AutocaptureSemantics.getNoCaptureKey())
    assertEquals("PostHogAutocaptureNoCapture", AutocaptureSemantics.noCaptureKey.name)
  }
}
