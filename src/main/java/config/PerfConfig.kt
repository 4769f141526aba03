/*
 * Abstract base for configs that apply PerfOptions and accept a float scale level.
 */
package config

abstract class PerfConfig {

    companion object {
        @JvmField
        var defaultLevel = 1

    }

    abstract fun apply(options: PerfOptions)

    abstract fun setScale(level: Float)

}
