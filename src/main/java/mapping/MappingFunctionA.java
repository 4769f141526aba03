/*
 * Wraps MappingFunctions.mapFirst as one shared Kotlin Function1; invoke throws ClassCastException
 * for any non-null argument that is not a MappingInput.
 */
package mapping;

import kotlin.jvm.functions.Function1;

import model.MappingInput;

public class MappingFunctionA implements Function1 {
    public static final MappingFunctionA instance = new MappingFunctionA();

    @Override
    public Object invoke(Object o) {
        return MappingFunctions.mapFirst((MappingInput) o);
    }
}
