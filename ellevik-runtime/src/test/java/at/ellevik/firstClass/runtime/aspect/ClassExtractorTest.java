/*
 * Checks that ClassExtractor keeps array types in a method signature: for Sample.join(int,
 * String[]), the return type and the second parameter both come out as String[].
 */
package at.ellevik.firstClass.runtime.aspect;

import java.util.List;

import net.bytebuddy.description.type.TypeDescription.ForLoadedType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassExtractorTest {

    public static class Sample {
        public String[] join(int count, String[] parts) {
            return parts;
        }
    }

    @Test
    void arrayParametersAndReturnTypesKeepTheirArrayType() {
        ClassExtractor.MethodSignature signature = new ClassExtractor().extractMethods(Sample.class).getFirst()
                .getMethodDefinition().methodSignature();
        assertEquals(ForLoadedType.of(String[].class), signature.returnType());
        assertEquals(List.of(ForLoadedType.of(int.class), ForLoadedType.of(String[].class)), signature.parameters());
    }
}
