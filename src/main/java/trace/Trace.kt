package trace

object Trace {
    @JvmField
    val NOOP: Tracer = NoopTracer()

    @JvmField
    var cachedBackend: TraceBackend? = null

    @JvmStatic
    fun beginSection(name: String) {
        // Every trace call goes through getBackend, so the first call creates the backend.
        getBackend().beginSection(name)
    }

    @JvmStatic
    fun endSection() {
        getBackend().endSection()
    }

    @JvmStatic
    fun isTracing(): Boolean {
        return getBackend().isTracing()
    }

    // Creates the backend on first use and caches it.
    fun getBackend(): TraceBackend {
        // Read once into a local so the null check and the return see the same value.
        val backend = cachedBackend
        if (backend != null) {
            return backend
        }
        synchronized(Trace::class.java) {
            // Checked again under the lock, so a thread that waited uses the one already built.
            cachedBackend?.let { return it }
            val created: TraceBackend = StaticReflectionAndroidTraceApi18()
            cachedBackend = created
            return created
        }
    }

    interface Tracer

    class NoopTracer : Tracer

    interface TraceBackend {
        fun beginSection(message: String)
        fun endSection()
        fun isTracing(): Boolean
    }
}
