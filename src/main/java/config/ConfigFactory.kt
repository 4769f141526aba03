/*
 * Turns a PerfConfig into a PerfSession by wrapping it in a new PerfSessionImpl.
 */
package config

/**
 * 配置工厂，根据给定配置创建性能会话
 */
object ConfigFactory {

    @JvmStatic
    fun create(config: PerfConfig): PerfSession {
        return PerfSessionImpl(config)
    }
}
