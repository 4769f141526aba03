/*
 * Wraps MappingFunctions.mapSecond as one shared Kotlin Function1; invoke throws
 * ClassCastException for any non-null argument that is not a MappingInput.
 */
package mapping;

import kotlin.jvm.functions.Function1;

import model.MappingInput;

public class MappingFunctionB implements Function1 {
    public static final MappingFunctionB instance = new MappingFunctionB();

    @Override
    public Object invoke(Object o) {
        return MappingFunctions.mapSecond((MappingInput) o);
    }
}
