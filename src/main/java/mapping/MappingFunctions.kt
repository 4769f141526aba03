package mapping

import model.MappingInput

/** Selectors for each part of a MappingInput, shared through MappingFunctionA/B/C. */
object MappingFunctions {
    @JvmStatic
    fun mapFirst(input: MappingInput): Any? = input.first

    @JvmStatic
    fun mapSecond(input: MappingInput): Any? = input.second

    @JvmStatic
    fun mapThird(input: MappingInput): Any? = input.third
}
