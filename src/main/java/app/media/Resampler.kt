package app.media

import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Converts 16-bit little-endian mono PCM from [inRate] to [outRate] by linear interpolation.
 * Output sample k sits at input position k * inRate / outRate, counted from the stream's start, so
 * chunk boundaries don't move it; the input samples later outputs still need and an odd trailing byte
 * are held back until the next call, and a final call emits the rest, holding the last sample.
 */
class Resampler(private val inRate: Int, private val outRate: Int) {
  private var held = ShortArray(0)
  private var base = 0L
  private var next = 0L
  private var oddByte: Byte? = null

  fun convert(bytes: ByteArray, size: Int, final: Boolean): ByteArray {
    val data = oddByte?.let { byteArrayOf(it) + bytes.copyOf(size) } ?: bytes.copyOf(size)
    val whole = data.size and 1.inv()
    oddByte = if (whole < data.size && !final) data[whole] else null
    if (inRate == outRate) return data.copyOf(whole)

    val count = held.size + whole / 2
    val samples = held.copyOf(count)
    for (i in held.size until count) {
      val at = (i - held.size) * 2
      samples[i] = ((data[at].toInt() and 0xFF) or (data[at + 1].toInt() shl 8)).toShort()
    }
    val end = base + count
    val out = ByteArrayOutputStream()
    while (true) {
      val position = next * inRate
      val i = position / outRate
      // An output needs the samples on both sides of its position; a final call holds the last one.
      if (if (final) i >= end else i + 1 >= end) break
      val a = samples[(i - base).toInt()]
      val b = samples[minOf(i + 1 - base, count - 1L).toInt()]
      val value = (a + (b - a) * (position % outRate).toDouble() / outRate).roundToInt()
      out.write(value and 0xFF)
      out.write(value shr 8 and 0xFF)
      next++
    }
    val keep = minOf(next * inRate / outRate, end)
    held = samples.copyOfRange((keep - base).toInt(), count)
    base = keep
    return out.toByteArray()
  }
}
