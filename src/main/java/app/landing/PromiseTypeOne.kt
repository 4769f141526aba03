/*
 * Returns the reflected KType for the Expo Promise type.
 */
package app.landing

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeOne : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
