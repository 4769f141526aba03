/*
 * Ignores its arguments and always returns null.
 */
package app.landing

class NullArgsHandler : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        return null
    }
}
