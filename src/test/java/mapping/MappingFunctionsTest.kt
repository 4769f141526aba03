/*
 * Checks that MappingFunctionA, B and C each return one field of a MappingInput, in constructor
 * order, with C passing a null through.
 */
package mapping

import model.MappingInput
import org.junit.Assert.assertEquals
import org.junit.Test

class MappingFunctionsTest {
  @Test fun eachFunctionPicksItsPart() {
    val input = MappingInput("a", 2, null)
    val functions = listOf(MappingFunctionA.instance, MappingFunctionB.instance, MappingFunctionC.instance)
    assertEquals(listOf("a", 2, null), functions.map { it.invoke(input) })
  }
}
