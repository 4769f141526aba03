// Stand-in for media3's common value types: MediaItem, AudioAttributes, C, PlaybackException,
// PlaybackParameters and VideoSize.
package androidx.media3.common

import android.net.Uri

/**
 * This stub keeps the URI as a field of its own; media3's MediaItem holds it under
 * localConfiguration.
 */
class MediaItem private constructor(val uri: Uri) {
  companion object {
    @JvmStatic
    fun fromUri(uri: Uri) = MediaItem(uri)
  }
}

class AudioAttributes private constructor(val contentType: Int, val usage: Int) {
  class Builder {
    private var contentType = 0
    private var usage = C.USAGE_MEDIA

    fun setContentType(contentType: Int) = apply { this.contentType = contentType }

    fun setUsage(usage: Int) = apply { this.usage = usage }

    fun build() = AudioAttributes(contentType, usage)
  }
}

object C {
  const val AUDIO_CONTENT_TYPE_SPEECH = 1
  const val USAGE_MEDIA = 1
  const val TIME_UNSET = Long.MIN_VALUE + 1
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
  companion object {
    const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
    const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
  }
}

data class PlaybackParameters(val speed: Float, val pitch: Float)

data class VideoSize(val width: Int, val height: Int)
