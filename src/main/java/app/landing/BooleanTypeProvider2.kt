/*
 * Returns the reflected KType for Boolean each time it is invoked.
 */
package app.landing

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider2 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
