/*
 * Adds Brotli and gzip response decoding to OkHttp. When a request has no Accept-Encoding header,
 * the interceptor asks for br,gzip and decodes the reply. Requests that set their own
 * Accept-Encoding pass through untouched, leaving decoding to the caller.
 */
package app.http.decompress

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.http.promisesBody
import okio.GzipSource
import okio.buffer
import okio.source
import org.brotli.dec.BrotliInputStream

object DecompressionInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val requestEncoding = request.header("Accept-Encoding")

    if (requestEncoding != null) {
      return chain.proceed(request)
    }

    val newRequest =
      request.newBuilder()
        .header("Accept-Encoding", "br,gzip")
        .build()

    return decompress(chain.proceed(newRequest))
  }

  fun decompress(response: Response): Response {
    // Responses with no body, such as replies to HEAD, are returned as they are, as are responses
    // with an encoding other than br or gzip.
    if (!response.promisesBody()) {
      return response
    }

    val responseBody = response.body ?: return response
    val encoding = response.header("Content-Encoding") ?: return response
    val decompressedBufferedSource =
      when {
        encoding.equals("br", ignoreCase = true) ->
          BrotliInputStream(responseBody.source().inputStream())
            .source()
            .buffer()

        encoding.equals("gzip", ignoreCase = true) ->
          GzipSource(responseBody.source())
            .buffer()

        else -> return response
      }

    // Both headers are dropped because they describe the encoded bytes, and -1 marks the decoded
    // length as unknown.
    return response.newBuilder()
      .removeHeader("Content-Encoding")
      .removeHeader("Content-Length")
      .body(decompressedBufferedSource.asResponseBody(responseBody.contentType(), -1L))
      .build()
  }
}
