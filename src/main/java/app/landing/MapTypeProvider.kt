/*
 * Returns the reflected KType for a map from String keys to nullable values.
 */
package app.landing

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
