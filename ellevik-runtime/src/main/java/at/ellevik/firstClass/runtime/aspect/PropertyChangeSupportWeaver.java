/*
 * Installs a Byte Buddy transformation for classes annotated with the PropertyChangeSupport
 * annotation that routes their field writes through generated static helpers. For each such class,
 * install adds PropertySupportInterface, a _$_pcs field and the mixin methods only when neither
 * the class nor a superclass is already in the shared woven-name set. It then always adds one
 * _$_set_<field> helper per eligible declared field and rewrites PUTFIELD instructions. In
 * ordinary methods a tracked write becomes a helper call that also receives the old value; in
 * constructors only final-field writes are rewritten, as registrations. The helper's return value,
 * not the original operand, is what gets stored.
 */
package at.ellevik.firstClass.runtime.aspect;

import at.ellevik.commons.agentsFromService.api.AgentConfigurator;
import at.ellevik.firstClass.runtime.PropertySupportInterface;
import at.ellevik.firstClass.runtime.annotations.IgnorePropertyChange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.NamedElement;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.field.FieldList;
import net.bytebuddy.description.modifier.Ownership;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.description.type.TypeDescription.ForLoadedType;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.constant.DefaultValue;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.pool.TypePool;

import org.jspecify.annotations.NonNull;

import static net.bytebuddy.description.modifier.FieldManifestation.VOLATILE;
import static net.bytebuddy.description.modifier.FieldPersistence.TRANSIENT;
import static net.bytebuddy.implementation.MethodDelegation.to;
import static net.bytebuddy.matcher.ElementMatchers.any;
import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isStatic;
import static net.bytebuddy.matcher.ElementMatchers.nameContains;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.utility.OpenedClassReader.ASM_API;

public class PropertyChangeSupportWeaver implements AgentConfigurator {

    @Override
    public int getOrder() {
        return 300;
    }

    @Override
    public AgentBuilder install(AgentBuilder agentBuilder) {
        var classExtractor = new ClassExtractor();
        // The mixin methods are extracted once per install and reused for every class woven by
        // this agent.
        List<ClassExtractor.MethodApplier> propertyChangeSupportMixinMethods = classExtractor.extractMethods(PropertyChangeSupportMixin.class);

        // Shared by all transformations, which can run on several class-loading threads, hence a
        // concurrent set. A superclass is only found here if its own transformation already ran in
        // this agent.
        Set<String> propertyChangeSupportWoven = ConcurrentHashMap.newKeySet();

        return agentBuilder
                .type(isAnnotatedWith(at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport.class))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                {
                    try {
                        String className = typeDescription.getName();
                        var ret = builder;
                        // A subclass of a woven class inherits the interface, the _$_pcs field and
                        // the mixin methods, so they are added only at the topmost annotated class
                        // found in the set.
                        if (!isClassOrSuperClassAlreadyWoven(propertyChangeSupportWoven, typeDescription))
                        {
                            ret = weavePropertyChangeSupport(typeDescription, ret, propertyChangeSupportMixinMethods);
                            propertyChangeSupportWoven.add(className);
                        }

                        // Helpers and write rewriting run for every annotated class, subclasses
                        // included, because each class declares its own fields and methods.
                        ret = weaveFieldSetters(typeDescription, ret);
                        ret = weaveFieldSetIntercept(typeDescription, ret);
                        // The inserted DUPs, default values and helper arguments raise the operand
                        // stack depth, so the maximum stack size is recomputed rather than kept
                        // from the original method.
                        ret = ret.visit(new AsmVisitorWrapper.ForDeclaredMethods().writerFlags(ClassWriter.COMPUTE_MAXS));

                        return ret;
                    } catch (Exception e) {
                        // Any failure while building is rethrown unchecked, since the transformer
                        // lambda declares no checked exceptions.
                        throw new RuntimeException(e);
                    }

                });
    }

    /**
     * Walks the generic superclass chain by type name until getSuperClass yields null past the
     * root. Example: B extends A with A in the set returns true on the second step; with neither
     * present it returns false.
     */
    private boolean isClassOrSuperClassAlreadyWoven(Set<String> propertyChangeSupportWoven, TypeDescription typeDescription) {
        var checkType = typeDescription.asGenericType();
        do {
            if (propertyChangeSupportWoven.contains(checkType.getTypeName())) {
                return true;
            } else {
                checkType = checkType.getSuperClass();
            }
        } while (checkType != null);
        return false;
    }

    // Defines a static "_$_set_<field>" helper per declared field that delegates to the set-field interceptor.
    private DynamicType.@NonNull Builder<?> weaveFieldSetters(TypeDescription typeDescription, DynamicType.Builder<?> builder) {
        var ret = builder;
        // Static fields and fields marked IgnorePropertyChange get no helper, and their writes are
        // never rewritten either.
        FieldList<FieldDescription.InDefinedShape> fieldList = typeDescription
                .getDeclaredFields()
                .filter(not(isAnnotatedWith(IgnorePropertyChange.class).or(isStatic())));
        for (FieldDescription.InDefinedShape field : fieldList) {
            // Only declared fields get a helper here. For an inherited field, INVOKESTATIC on the
            // subclass owner resolves to the superclass's static helper, and protected visibility
            // lets subclasses call it.
            ret = ret.defineMethod("_$_set_" + field.getName(), field.getType().asErasure(), Visibility.PROTECTED, Ownership.STATIC)
                    .withParameter(field.getType().asErasure(), "newValue")
                    .withParameter(field.getType().asErasure(), "oldValue")
                    .withParameter(ForLoadedType.of(PropertySupportInterface.class), "target")
                    .withParameter(ForLoadedType.of(String.class), "fieldName")
                    .withParameter(ForLoadedType.of(boolean.class), "registerOnly")
                    .intercept(to(PropertyChangeSupportSetFieldInterceptor.class));
        }
        return ret;
    }

    // Rewrites PUTFIELD instructions: final fields in constructors are registered, other field writes go through the setter helper.
    private DynamicType.@NonNull Builder<?> weaveFieldSetIntercept(TypeDescription typeDescription, DynamicType.Builder<?> builder) {
        // Inherited fields are included so that writes in this class to superclass fields are
        // rewritten too. Only fields declared by annotated classes qualify, because only those
        // classes received _$_set_ helpers.
        FieldList<FieldDescription.InDefinedShape> fieldList = getDeclaredFieldsInHierarchy(typeDescription)
                .filter(not(isAnnotatedWith(IgnorePropertyChange.class).or(isStatic()))
                        .and(isDeclaredBy(isAnnotatedWith(at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport.class))));

        // toMap throws on duplicate names, but getDeclaredFieldsInHierarchy keeps one field per
        // name. The key is the name alone, so trackedField adds the owner check.
        var fieldMaps = fieldList.stream().collect(Collectors.toMap(NamedElement.WithRuntimeName::getName, Function.identity()));

        builder = builder.visit(new AsmVisitorWrapper.ForDeclaredMethods().constructor(any(), (instrumentedType, instrumentedMethod, methodVisitor, implementationContext, typePool, writerFlags, readerFlags) ->
                {
                    return new InspectingMethodVisitor(ASM_API, methodVisitor) {
                        @Override
                        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                            // In constructors only tracked final fields are rewritten; writes to
                            // non-final fields pass through unchanged.
                            if (opcode != Opcodes.PUTFIELD) {
                                super.visitFieldInsn(opcode, owner, name, descriptor);
                                return;
                            }

                            FieldDescription.InDefinedShape fieldShape = trackedField(fieldMaps, typePool, owner, name);

                            if (fieldShape != null && fieldShape.isFinal())
                            {
                                insertRegisterMethod(this, fieldShape, implementationContext, opcode, owner, name, descriptor);
                            }
                            else
                            {
                                super.visitFieldInsn(opcode, owner, name, descriptor);
                            }
                        }
                    }; })
                .method(any().and(not(nameContains("_$_"))),
                        (instrumentedType, instrumentedMethod, methodVisitor, implementationContext, typePool, writerFlags, readerFlags) -> {
                            // Methods whose names contain _$_, such as the generated _$_set_
                            // helpers, are not rewritten.
                            return new InspectingMethodVisitor(ASM_API, methodVisitor) {
                                @Override
                                public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                                    if (opcode == Opcodes.PUTFIELD) {
                                        FieldDescription.InDefinedShape fieldShape = trackedField(fieldMaps, typePool, owner, name);
                                        if (fieldShape == null)
                                        {
                                            super.visitFieldInsn(opcode, owner, name, descriptor);
                                            return;
                                        }

                                        insertInterceptMethod(this, opcode, owner, name, descriptor);
                                    } else {
                                        super.visitFieldInsn(opcode, owner, name, descriptor);
                                    }
                                }
                            };
                        }
                        ));
        return builder;
    }

    // The tracked field that a field instruction on owner.name reaches, or null when it reaches a field of another class.
    private static FieldDescription.InDefinedShape trackedField(Map<String, FieldDescription.InDefinedShape> fieldMaps, TypePool typePool, String owner, String name) {
        FieldDescription.InDefinedShape fieldShape = fieldMaps.get(name);
        // The owner check keeps same-named fields of unrelated classes out. Example: with "name"
        // tracked in Person, a PUTFIELD Address.name resolves Address, which is not assignable to
        // Person, so the result is null and the write is left alone.
        if (fieldShape == null || !typePool.describe(owner.replace('/', '.')).resolve().isAssignableTo(fieldShape.getDeclaringType())) {
            return null;
        }
        return fieldShape;
    }

    /**
     * Walks from the class up through erased superclasses, keeping the first field seen for each
     * name. If B extends A and both declare x, B's x is kept and A's is skipped.
     */
    private FieldList<FieldDescription.InDefinedShape> getDeclaredFieldsInHierarchy(TypeDescription typeDescription) {
        List<FieldDescription.InDefinedShape> list = new ArrayList<>();
        Set<String> seenFields = new HashSet<>();

        TypeDescription base = typeDescription;
        do
        {
            for (FieldDescription.InDefinedShape field : base.getDeclaredFields()) {
                if (seenFields.contains(field.getName())) {
                    continue;
                }
                list.add(field);
                seenFields.add(field.getName());
            }

            var baseSuper = base.getSuperClass();

            if (baseSuper != null) {
                base = baseSuper.asErasure();
            } else {
                base = null;
            }
        }
        while (base != null);

        return new FieldList.Explicit<>(list);
    }

    private DynamicType.@NonNull Builder<?> weavePropertyChangeSupport(TypeDescription typeDescription, DynamicType.Builder<?> ret, List<ClassExtractor.MethodApplier> propertyChangeSupportMixinMethods) {
        // Implementing the interface lets the helpers receive the instance as a
        // PropertySupportInterface target.
        ret = ret.implement(PropertySupportInterface.class);

        // The field is transient and volatile, so it is excluded from Java serialization and
        // visible across threads.
        DynamicType.Builder<?> current = ret.defineField("_$_pcs", PropertyChangeSupport.class, Visibility.PRIVATE, TRANSIENT, VOLATILE);
        for (var ma : propertyChangeSupportMixinMethods)
        {
            var md = ma.getMethodDefinition();
            current = current
                    .defineMethod(md.name(), md.methodSignature().returnType(), md.access())
                    .withParameters(md.methodSignature().parameters())
                    .intercept(ma.forOwner(typeDescription.getInternalName()).asImplementation());
        }
        return current;
    }

    // Replaces a field write by a call to the setter helper with new value, old value, target and field name.
    private void insertInterceptMethod(InspectingMethodVisitor methodVisitor, int opcode, String owner, String name, String descriptor) {
        // long and double values occupy two stack slots, so the two-slot forms of DUP and POP are
        // chosen for them.
        boolean wide = "J".equals(descriptor) || "D".equals(descriptor);
        // target, newValue -> target, newValue, target, target
        methodVisitor.visitInsn(wide ? Opcodes.DUP2_X1 : Opcodes.DUP_X1);
        // Step by step for a one-slot value: DUP_X1 gives newValue, target, newValue; POP leaves
        // newValue, target; DUP_X1 gives target, newValue, target; DUP adds a second target, which
        // GETFIELD consumes to read the old value.
        methodVisitor.visitInsn(wide ? Opcodes.POP2 : Opcodes.POP);
        methodVisitor.visitInsn(wide ? Opcodes.DUP_X2 : Opcodes.DUP_X1);
        methodVisitor.visitInsn(Opcodes.DUP);
        methodVisitor._visitFieldInsn(Opcodes.GETFIELD, owner, name, descriptor);

        // target, newValue, target, oldValue -> target, newValue, oldValue, target
        methodVisitor.visitInsn(wide ? Opcodes.DUP2_X1 : Opcodes.SWAP);
        // For a two-slot old value, DUP2_X1 copies it below the target, and POP2 drops the copy
        // left on top.
        if (wide) {
            methodVisitor.visitInsn(Opcodes.POP2);
        }
        // The field name and registerOnly=false complete the helper's five arguments.
        methodVisitor.visitLdcInsn(name);
        methodVisitor.visitLdcInsn(false);
        // For an int field x the descriptor is
        // (IILat/ellevik/firstClass/runtime/PropertySupportInterface;Ljava/lang/String;Z)I. After
        // the call the stack holds target and the helper's result.
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, owner, "_$_set_" + name, "(" + descriptor + descriptor + "L" + ForLoadedType.of(PropertySupportInterface.class).getInternalName() + ";Ljava/lang/String;Z)" + descriptor, false);

        // Stores the helper's result, not the original value, through _visitFieldInsn rather than
        // the overridden visitFieldInsn.
        methodVisitor._visitFieldInsn(opcode, owner, name, descriptor);
    }

    // Same as insertInterceptMethod, but uses the type's default value as old value, this as target and only registers the field.
    private void insertRegisterMethod(final InspectingMethodVisitor methodVisitor,
                                      final FieldDescription.InDefinedShape fieldShape,
                                      final Implementation.Context implementationContext,
                                      final int opcode,
                                      final String owner,
                                      final String name,
                                      final String descriptor) {
        // Pushes 0, 0L, 0.0, false or null as the old value; long and double take two slots,
        // matching the descriptor.
        DefaultValue.of(fieldShape.getType())
                .apply(methodVisitor, implementationContext);


        // Passes local 0, which is this in a constructor, as the target instead of duplicating the
        // stack's target. registerOnly=true follows.
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn(name);
        methodVisitor.visitLdcInsn(true);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, owner, "_$_set_" + name, "(" + descriptor + descriptor + "L" + ForLoadedType.of(PropertySupportInterface.class).getInternalName() + ";Ljava/lang/String;Z)" + descriptor, false);

        // The field receives whatever the helper returns.
        methodVisitor._visitFieldInsn(opcode, owner, name, descriptor);
    }
}
