// Example for the library pieces, which JavaScript does not reach: under Robolectric it calls each
// piece once as a caller would, with the inputs written here, and prints what comes back (README:
// Library example).
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import app.gesture.InteractionElement
import app.gesture.TapDetector
import app.gesture.TouchElement
import app.http.decompress.DecompressionInterceptor
import autocapture.AutocaptureSemantics
import com.swmansion.rnscreens.ScreenStack
import config.ConfigFactory
import config.PerfConfig
import config.PerfOptions
import events.ScreenEvent
import keys.KeyAlgorithm
import keys.PrivateKey
import keys.PublicKey
import mapping.MappingFunctionA
import mapping.MappingFunctionB
import mapping.MappingFunctionC
import model.MappingInput
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTrace
import screen.ViewFinder
import screen.beginReorderedTransaction
import screen.resolveDrawable
import screen.toEventPair

@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    // A local server answers one gzip and one br body; the client asks for neither encoding itself.
    MockWebServer().use { server ->
      val gzip = Buffer().also { GzipSink(it).buffer().use { sink -> sink.writeUtf8("hello gzip") } }
      // Brotli: one stored block holding "hello", then an empty last one.
      val br = Buffer().write(byteArrayOf(0x40, 0, 0x10) + "hello".toByteArray() + byteArrayOf(3))
      val client = OkHttpClient.Builder().addInterceptor(DecompressionInterceptor).build()
      for ((encoding, body) in listOf("gzip" to gzip, "br" to br)) {
        server.enqueue(MockResponse().setBody(body).setHeader("Content-Encoding", encoding))
        val response = client.newCall(Request.Builder().url(server.url("/")).build()).execute()
        println("DecompressionInterceptor $encoding -> ${response.body!!.string()} (Content-Encoding ${response.header("Content-Encoding")})")
      }
    }

    val detector = TapDetector()
    val button = TouchElement(InteractionElement("Button", "ok", 1, 1))
    val view = FrameLayout(context)
    println("TapDetector taps at 0, 200, 400, 600 ms -> ${listOf(0L, 200, 400, 600).map { detector.onTouch(view, button, 1, it, 10f, 10f) }}")

    trace.Trace.beginSection("load")
    trace.Trace.endSection()
    println("Trace sections -> ${ShadowTrace.getPreviousSections().toList()}, tracing ${trace.Trace.isTracing()}")

    val config = object : PerfConfig() {
      override fun apply(options: PerfOptions) = Unit
      override fun setScale(level: Float) = Unit
    }
    val session = ConfigFactory.create(config)
    println("ConfigFactory.create -> ${session.javaClass.simpleName}, bound to its config ${session.config === config}")

    val bytes = byteArrayOf(1, 2, 3)
    val public = PublicKey(KeyAlgorithm("Ed25519"), bytes)
    val private = PrivateKey(public.params, bytes)
    bytes[0] = 9
    println("PublicKey ${public.params.name} public ${public.isPublic} -> ${public.encoded.toList()}; PrivateKey public ${private.isPublic} -> ${private.encoded.toList()}")

    val input = MappingInput("a", 2, null)
    println("MappingFunctionA/B/C (a, 2, null) -> ${listOf(MappingFunctionA.instance, MappingFunctionB.instance, MappingFunctionC.instance).map { it.invoke(input) }}")

    for (name in listOf("ic_stat_reminder", "ic_delete", "no_such_drawable")) println("resolveDrawable $name -> ${resolveDrawable(context, name)?.javaClass?.simpleName}")
    println("toEventPair topWillAppear -> ${toEventPair(ScreenEvent("topWillAppear"))}")
    println("beginReorderedTransaction -> reordering allowed ${FragmentManager().beginReorderedTransaction().reorderingAllowed}")
    val screen = ScreenStack(context)
    println("ViewFinder.findScreenStack -> ${ViewFinder.findScreenStack(FrameLayout(context).apply { addView(screen) }) === screen}")
    println("AutocaptureSemantics.noCaptureKey -> ${AutocaptureSemantics.noCaptureKey.name}")
  }
}
