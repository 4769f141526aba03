package trace

import java.lang.reflect.Method

/**
 * Sections go straight to android.os.Trace (public since API 18); isTracing asks the hidden
 * Trace.isTagEnabled about the hidden TRACE_TAG_APP, both looked up once by reflection.
 */
class StaticReflectionAndroidTraceApi18 : Trace.TraceBackend {
    override fun beginSection(message: String) {
        android.os.Trace.beginSection(message)
    }

    override fun endSection() {
        android.os.Trace.endSection()
    }

    override fun isTracing(): Boolean {
        val method = isTagEnabled ?: return false
        return try {
            method.invoke(null, traceTagApp) as Boolean
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private var traceTagApp: Long = 0
        // Null when the hidden members can't be reached; isTracing then answers false.
        private val isTagEnabled: Method? = try {
            traceTagApp = android.os.Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
            android.os.Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
        } catch (e: Exception) {
            null
        }
    }
}
