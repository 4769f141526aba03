// Stand-in for libpag's PAGFile: a loaded PAG animation, not rendered, only timed.
//
// How a file is read: the real format is not decoded. A file counts as a PAG file when it begins
// with this fixed 16-byte header, all little-endian:
//   bytes 0-2   ASCII "PAG" (the real format's magic)
//   byte  3     format version (not read)
//   bytes 4-11  duration in microseconds, signed 64-bit
//   bytes 12-15 frame rate in frames per second, 32-bit float
// Anything after the header is ignored. PAGFile.header(durationUs, frameRate) builds such a header
// for runs and tests to write.
package org.libpag

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** What a PAGView plays. */
open class PAGComposition

class PAGFile private constructor(val path: String, private var durationUs: Long, private val frameRate: Float) :
  PAGComposition() {

  /** Length in microseconds. */
  fun duration(): Long = durationUs

  fun frameRate(): Float = frameRate

  /** An independent copy of the file as loaded. */
  fun copyOriginal(): PAGFile = PAGFile(path, durationUs, frameRate)

  /** Shortens (or stretches) this composition to [duration] microseconds. */
  fun setDuration(duration: Long) {
    durationUs = duration
  }

  companion object {
    private const val HEADER_SIZE = 16

    /** The file at [path], or null when it is missing, unreadable or not a PAG file. */
    @JvmStatic
    fun Load(path: String): PAGFile? {
      val bytes = runCatching { File(path).inputStream().use { it.readNBytes(HEADER_SIZE) } }.getOrNull()
      if (bytes == null || bytes.size < HEADER_SIZE || String(bytes, 0, 3, Charsets.US_ASCII) != "PAG") return null
      val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      return PAGFile(path, header.getLong(4), header.getFloat(12))
    }

    /** The header of a PAG file lasting [durationUs] microseconds at [frameRate] fps. */
    @JvmStatic
    fun header(durationUs: Long, frameRate: Float): ByteArray =
      ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .put("PAG".toByteArray(Charsets.US_ASCII)).put(1).putLong(durationUs).putFloat(frameRate).array()
  }
}
