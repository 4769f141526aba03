package config

/** A performance session bound to the config it was created from. */
interface PerfSession {
    val config: PerfConfig
}

class PerfSessionImpl(override val config: PerfConfig) : PerfSession

/** The options a PerfConfig applies itself to. */
class PerfOptions
