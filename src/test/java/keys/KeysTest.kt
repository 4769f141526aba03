/*
 * Checks that PublicKey and PrivateKey copy their bytes when built and return a fresh copy from
 * encoded. Changing the source array or a returned array therefore leaves each key holding 1, 2,
 * 3. isPublic tells the two kinds apart.
 */
package keys

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysTest {
  @Test fun keysKeepAndHandOutCopies() {
    val bytes = byteArrayOf(1, 2, 3)
    val public = PublicKey(KeyAlgorithm("Ed25519"), bytes)
    val private = PrivateKey(public.params, bytes)
    assertTrue(public.isPublic)
    assertFalse(private.isPublic)
    bytes[0] = 9
    public.encoded[1] = 9
    private.encoded[1] = 9
    assertArrayEquals(byteArrayOf(1, 2, 3), public.encoded)
    assertArrayEquals(byteArrayOf(1, 2, 3), private.encoded)
  }
}
