/*
 * Checks DecompressionInterceptor against a MockWebServer. When the interceptor sets
 * Accept-Encoding itself, it asks for br,gzip and hands back decoded bodies without
 * Content-Encoding or Content-Length. Other encodings, and requests whose caller set
 * Accept-Encoding, pass through untouched. fetch queues one response with the given encoding and
 * body and executes one request for it.
 */
package app.http.decompress

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DecompressionInterceptorTest {
  private val server = MockWebServer()
  private val client = OkHttpClient.Builder().addInterceptor(DecompressionInterceptor).build()

  @After fun stop() = server.shutdown()

  private fun fetch(encoding: String, body: Buffer, accept: String? = null): Response {
    server.enqueue(MockResponse().setBody(body).setHeader("Content-Encoding", encoding))
    val request = Request.Builder().url(server.url("/")).apply { accept?.let { header("Accept-Encoding", it) } }.build()
    return client.newCall(request).execute()
  }

  private fun gzip(text: String) = Buffer().also { GzipSink(it).buffer().use { sink -> sink.writeUtf8(text) } }

  @Test fun brotliAndGzipComeBackDecoded() {
    // Brotli: one stored block holding "hello", then an empty last one.
    val br = Buffer().write(byteArrayOf(0x40, 0, 0x10) + "hello".toByteArray() + byteArrayOf(3))
    for ((encoding, body) in listOf("br" to br, "gzip" to gzip("hello"))) {
      val response = fetch(encoding, body)
      // takeRequest reads the request sent in this loop turn, so the header is checked for both
      // encodings.
      assertEquals("br,gzip", server.takeRequest().getHeader("Accept-Encoding"))
      assertEquals("hello", response.body!!.string())
      assertNull(response.header("Content-Encoding"))
      // The length is dropped because the decoded body no longer has the length that was sent.
      assertNull(response.header("Content-Length"))
    }
  }

  @Test fun otherEncodingsPass() {
    val response = fetch("deflate", Buffer().writeUtf8("raw"))
    assertEquals("deflate", response.header("Content-Encoding"))
    // deflate is left encoded, so its header and the 3-byte length stay as sent.
    assertEquals("3", response.header("Content-Length"))
    assertEquals("raw", response.body!!.string())
  }

  @Test fun callerSetAcceptEncodingGetsRawBody() {
    val body = gzip("hello")
    // The snapshot keeps the compressed bytes to compare with what the client receives.
    val raw = body.snapshot()
    val response = fetch("gzip", body, accept = "gzip")
    assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"))
    assertEquals("gzip", response.header("Content-Encoding"))
    // Compared as raw bytes: the body is still gzip because the caller asked for that encoding.
    assertEquals(raw, response.body!!.byteString())
  }
}
