// Stand-in for libpag's VideoDecoder: the decoder settings the app makes, kept as plain state.
package org.libpag

object VideoDecoder {
  /** How many hardware video decoders PAG may use (libpag's default is 15). */
  @JvmStatic
  var maxHardwareDecoderCount = 15

  @JvmStatic
  fun SetMaxHardwareDecoderCount(count: Int) {
    maxHardwareDecoderCount = count
  }
}
