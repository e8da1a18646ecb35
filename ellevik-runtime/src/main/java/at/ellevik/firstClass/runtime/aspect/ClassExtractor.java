/*
 * Reads the bytecode of a class with ASM and records every public, non-static, non-constructor
 * method as a replayable list of visitor calls, so the same method body can later be written into
 * another class. extractMethods drives a ClassReader over the class file; each qualifying method
 * gets a MethodApplier whose operations list is filled by a recording MethodVisitor. A
 * MethodApplier can be re-targeted with forOwner, which rewrites field and method instruction
 * owners that point at the source class, and turned into a Byte Buddy Implementation that replays
 * the recording. Method descriptors are parsed into Byte Buddy type descriptions and cached per
 * descriptor string.
 */
package at.ellevik.firstClass.runtime.aspect;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.ByteCodeAppender;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.Label;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.signature.SignatureReader;
import net.bytebuddy.jar.asm.signature.SignatureVisitor;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

import org.jspecify.annotations.NonNull;

class ClassExtractor {

    /**
     * Holds the raw ASM method header (access flags, name, descriptor, nullable generic signature,
     * exceptions) together with the descriptor parsed into a MethodSignature.
     */
    record MethodDefinition(int access, String name, String descriptor, String signature,
                            String[] exceptions, MethodSignature methodSignature) {
    }

    /**
     * Owns the recorded instruction stream of one method; the operations receive the applier that
     * replays them, so owner rewriting follows whichever applier calls apply, not the one present
     * while recording.
     */
    static class MethodApplier {
        private final MethodDefinition methodDefinition;
        /**
         * Internal (slash-separated) name of the class the method was read from, as returned by
         * ClassReader.getClassName.
         */
        private final String owner;
        /**
         * Target owner for rewritten instructions; null means rewriteOwner leaves every owner
         * unchanged.
         */
        private final String newOwner;
        /**
         * Shared between an applier and every copy made by forOwner, so all copies replay the same
         * recording.
         */
        private final List<BiConsumer<MethodApplier, MethodVisitor>> operations;

        private MethodApplier(String owner, MethodDefinition methodDefinition) {
            this(owner, null, methodDefinition, new ArrayList<>());
        }

        private MethodApplier(String owner, String newOwner, MethodDefinition methodDefinition, List<BiConsumer<MethodApplier, MethodVisitor>> operations) {
            this.owner = owner;
            this.newOwner = newOwner;
            this.methodDefinition = methodDefinition;
            this.operations = operations;
        }

        MethodDefinition getMethodDefinition() {
            return methodDefinition;
        }

        /**
         * Replays the recorded calls in their original order into the given visitor, passing this
         * applier so owner rewriting uses this instance's newOwner.
         */
        void apply(MethodVisitor methodVisitor) {
            operations.forEach(operation -> operation.accept(this, methodVisitor));
        }

        /**
         * Returns a copy that keeps the original owner and recording but redirects references to
         * the original class; for example, with owner "a/B" and forOwner("c/D"), a recorded
         * GETFIELD on a/B.x replays as GETFIELD on c/D.x.
         */
        MethodApplier forOwner(String owner) {
            return new MethodApplier(this.owner, owner, methodDefinition, operations);
        }

        /**
         * Only an exact match on the original owner is replaced; references to any other class,
         * including superclasses, pass through unchanged.
         */
        String rewriteOwner(String owner) {
            if (this.newOwner != null && this.owner.equals(owner)) {
                return this.newOwner;
            }
            return owner;
        }

        /**
         * Wraps the replay in a single ByteCodeAppender; the recording carries its own visitCode,
         * visitMaxs and visitEnd calls, and the appender itself reports a zero size.
         */
        Implementation asImplementation() {
            return new Implementation.Simple(
                    new ByteCodeAppender[]{(methodVisitor, context, instrumentedMethod) -> {
                        apply(methodVisitor);
                        return ByteCodeAppender.Size.ZERO;
                    }}
            );
        }
    }


    /**
     * Returns one applier per qualifying method, in the order ASM visits them; the list is filled
     * as a side effect while the reader walks the class.
     */
    List<MethodApplier> extractMethods(Class<?> clazz) {
        final List<MethodApplier> allMethodOperations = new ArrayList<>();
        ClassReader cr;
        try {
            // The class file is located by the class's binary name; an IOException when it cannot
            // be read is rethrown unchecked.
            cr = new ClassReader(clazz.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ClassVisitor classVisitor = new ClassVisitor(OpenedClassReader.ASM_API) {

            @Override
            public MethodVisitor visitMethod(final int access, final String name,
                                             final String descriptor, final String signature,
                                             final String[] exceptions) {
                // Constructors, static methods and non-public methods are not recorded and fall
                // through to the default visitor.
                if (!"<init>".equals(name) && Modifier.isPublic(access) && !Modifier.isStatic(access)) {
                    new SignatureReader(Objects.requireNonNullElse(signature, descriptor)).accept(new SignatureVisitor(OpenedClassReader.ASM_API) {
                        @Override
                        public SignatureVisitor visitParameterType() {
                            return super.visitParameterType();
                        }

                        @Override
                        public SignatureVisitor visitReturnType() {
                            return super.visitReturnType();
                        }
                    });
                    // The applier starts with an empty operations list and no target owner; the
                    // list is captured below so each overridden visit appends to it.
                    final MethodApplier methodApplier = new MethodApplier(cr.getClassName(), toMethodDefinition(access, name, descriptor, signature, exceptions));
                    List<BiConsumer<MethodApplier, MethodVisitor>> methodOperations = methodApplier.operations;
                    allMethodOperations.add(methodApplier);
                    // record every visited instruction so it can be replayed later, optionally with a rewritten owner
                    return new MethodVisitor(OpenedClassReader.ASM_API, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        @Override
                        public void visitCode() {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitCode();
                            });
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitMaxs(maxStack, maxLocals);
                            });
                        }

                        @Override
                        public void visitEnd() {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitEnd();
                            });
                        }

                        @Override
                        public void visitLabel(Label label) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitLabel(label);
                            });
                        }

                        @Override
                        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitTryCatchBlock(start, end, handler, type);
                            });
                        }

                        @Override
                        public void visitInsn(int opcode) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitInsn(opcode);
                            });
                        }

                        @Override
                        public void visitVarInsn(int opcode, int varIndex) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitVarInsn(opcode, varIndex);
                            });
                        }

                        @Override
                        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                // Owner rewriting is deferred to replay time through the applier
                                // passed in, so the same recording can target different classes.
                                methodVisitor.visitFieldInsn(opcode, methodApplier.rewriteOwner(owner), name, descriptor);
                            });
                        }

                        @Override
                        public void visitJumpInsn(int opcode, Label label) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitJumpInsn(opcode, label);
                            });
                        }


                        @Override
                        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitFrame(type, numLocal, local, numStack, stack);
                            });
                        }

                        @Override
                        public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitLocalVariable(name, descriptor, signature, start, end, index);
                            });
                        }

                        @Override
                        public void visitTypeInsn(int opcode, String type) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                methodVisitor.visitTypeInsn(opcode, type);
                            });
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                            methodOperations.add((methodApplier, methodVisitor) -> {
                                // Method calls get the same owner rewriting as field accesses; the
                                // name, descriptor and interface flag are kept as read.
                                methodVisitor.visitMethodInsn(opcode, methodApplier.rewriteOwner(owner), name, descriptor, isInterface);
                            });
                        }
                    };
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        };
        // SKIP_DEBUG stops ASM from reporting local variable tables and line numbers, so the
        // recording holds no such entries.
        cr.accept(classVisitor, ClassReader.SKIP_DEBUG);
        return allMethodOperations;
    }

    MethodDefinition toMethodDefinition(final int access, final String name,
                                        final String descriptor, final String signature,
                                        final String[] exceptions) {
        // The descriptor, not the generic signature, is parsed, so parameter and return types are
        // erased types.
        return new MethodDefinition(access, name, descriptor, signature, exceptions, parseJVMMethodSignature(descriptor));
    }

    /**
     * Parsed form of a method descriptor: return type plus parameter types in declaration order.
     */
    record MethodSignature(TypeDescription returnType, List<TypeDescription> parameters) {
    }

    /**
     * Cache of parsed descriptors; computeIfAbsent on a ConcurrentHashMap parses each distinct
     * descriptor once even under concurrent use.
     */
    private final Map<String, MethodSignature> methodSignatures = new ConcurrentHashMap<>();

    /**
     * Mutable cursor shared across recursive parseType calls, since a plain int argument cannot
     * carry the advanced position back to the caller.
     */
    private static class MutableInt {
        private int value;

        private int intValue() {
            return value;
        }

        private void increment() {
            value++;
        }
    }

    /**
     * Worked example for "(ILjava/lang/String;)V": skip '(' to index 1, parse 'I' as int, parse
     * "java.lang.String" and stop on ';', skip that ';', reach ')', step past it, then parse 'V'
     * as void for the return type.
     */
    private MethodSignature parseJVMMethodSignature(String signature) {
        return this.methodSignatures.computeIfAbsent(signature, s -> {
            List<TypeDescription> parameters = new ArrayList<>();
            final MutableInt currentIndex = new MutableInt();
            char[] chars = signature.toCharArray();
            if (chars[currentIndex.intValue()] == '(') {
                currentIndex.increment();
                while (chars[currentIndex.intValue()] != ')') {
                    parameters.add(parseType(chars, currentIndex));
                    // parseType leaves the cursor on the closing ';' of an object type, so it is
                    // skipped here before the next parameter; primitive types are already past
                    // their single character.
                    while (chars[currentIndex.intValue()] == ';') {
                        currentIndex.increment();
                    }
                }
                // Steps over ')' so the cursor sits on the return type.
                currentIndex.increment();
            }
            TypeDescription returnType = parseType(chars, currentIndex);
            return new MethodSignature(returnType, parameters);
        });
    }

    /**
     * Parses one field type at the cursor and advances it; arrays recurse on their component type,
     * so "[[I" yields an int[][] description.
     */
    private static TypeDescription parseType(char[] chars, MutableInt currentIndex) {
        final char firstChar = chars[currentIndex.intValue()];
        if (firstChar == '[') {
            currentIndex.increment();
            return TypeDescription.ArrayProjection.of(parseType(chars, currentIndex));
        }
        // Object types are copied up to the ';' with '/' turned into '.', giving the binary name
        // that the type pool expects; the cursor stays on the ';'.
        if (firstChar == 'L') {
            final StringBuilder type = new StringBuilder();
            currentIndex.increment();
            while (chars[currentIndex.intValue()] != ';') {
                type.append(chars[currentIndex.intValue()] == '/' ? '.' : chars[currentIndex.intValue()]);
                currentIndex.increment();
            }
            return toTypeDescription(type.toString());
        }
        // Any other character is read as a one-letter primitive descriptor and consumed.
        final TypeDescription type = toTypeDescription(mapType(firstChar));
        currentIndex.increment();
        return type;
    }

    /**
     * Types are resolved through a type pool backed by the system class loader, so they must be
     * visible to it.
     */
    private static @NonNull TypeDescription toTypeDescription(String type) {
        return TypePool.Default.ofSystemLoader().describe(type).resolve();
    }

    /**
     * Maps each primitive descriptor letter (such as "I") to the primitive type's name (such as
     * "int"), including void.
     */
    private static final Map<String, String> descriptorToType = Map.of(
            void.class.descriptorString(), void.class.getName(),
            boolean.class.descriptorString(), boolean.class.getName(),
            byte.class.descriptorString(), byte.class.getName(),
            short.class.descriptorString(), short.class.getName(),
            char.class.descriptorString(), char.class.getName(),
            int.class.descriptorString(), int.class.getName(),
            long.class.descriptorString(), long.class.getName(),
            double.class.descriptorString(), double.class.getName(),
            float.class.descriptorString(), float.class.getName());

    private static String mapType(char descriptor) {
        final var ret = descriptorToType.get(Character.toString(descriptor));
        // A character outside the primitive table, such as a stray delimiter, stops parsing with
        // an IllegalArgumentException naming that character.
        if (ret == null) {
            throw new IllegalArgumentException("Unknown descriptor: " + descriptor);
        }
        return ret;
    }
}
