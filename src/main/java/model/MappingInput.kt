package model

/** Three values that MappingFunctions pick apart. */
data class MappingInput(val first: Any?, val second: Any?, val third: Any?)
