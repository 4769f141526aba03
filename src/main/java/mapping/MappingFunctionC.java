/*
 * Wraps MappingFunctions.mapThird as one shared Kotlin Function1; invoke throws ClassCastException
 * for any non-null argument that is not a MappingInput.
 */
package mapping;

import kotlin.jvm.functions.Function1;

import model.MappingInput;

public class MappingFunctionC implements Function1 {
    public static final MappingFunctionC instance = new MappingFunctionC();

    @Override
    public Object invoke(Object o) {
        return MappingFunctions.mapThird((MappingInput) o);
    }
}
