/*
 * Casts args[0] to Boolean and discards it, so an empty array or a non-Boolean first value throws.
 */
package app.landing

class BooleanArgsHandler2 : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        (args[0] as Boolean)
    }
}
