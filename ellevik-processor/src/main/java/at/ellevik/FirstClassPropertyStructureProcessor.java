/*
 * Generates, for each top-level class carrying one of the two supported annotations, a companion
 * source interface in the same package, named after the class plus "$fc". process collects the
 * annotated types, drops duplicates and hands each to writeFirstClassProperty. That method writes
 * the interface header, a static proxy field and one accessor per instance field.
 * isHasFirstClassPropertyStructure decides whether a superclass or field type has its own
 * generated interface to extend or return; otherwise FirstClass and FcProperty are used, with
 * primitiveToObject boxing primitive field types.
 */
package at.ellevik;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.Types;
import javax.tools.FileObject;

/**
 * An Annotation Processor to write the FirstClass Interfaces for the provided bean classes.
 */
@SupportedAnnotationTypes({"at.ellevik.firstClass.PropertyChangeSupport", "at.ellevik.firstClass.FirstClassSupport"})
@SupportedSourceVersion(SourceVersion.RELEASE_23)

public class FirstClassPropertyStructureProcessor extends AbstractProcessor {
    // Marker annotations checked on superclasses and field types; they match
    // @SupportedAnnotationTypes, so a type counts as having a structure exactly when it gets one
    // generated.
    private static final Set<String> supportedAnnotations = Set.of(
            "at.ellevik.firstClass.PropertyChangeSupport",
            "at.ellevik.firstClass.FirstClassSupport");

    // Appended to qualified and simple class names for the generated file and interface, e.g.
    // com.x.Person becomes com.x.Person$fc.
    private static final String innerClassSuffix = "$fc";

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // A class carrying both annotations is returned once per annotation; this set keeps it
        // from being written twice, since the Filer throws on creating the same source file again.
        Set<TypeElement> written = new HashSet<>();
        for (TypeElement annotation: annotations) {
            for (Element annotatedElement : roundEnv.getElementsAnnotatedWith(annotation)) {
                // Annotated non-type elements are ignored.
                if (annotatedElement instanceof TypeElement typeElement && written.add(typeElement)) {
                    String className = typeElement.getQualifiedName().toString();
                    processingEnv.getMessager().
                            printNote("Writing First-Class structure for: " + className, annotatedElement);
                    writeFirstClassProperty(typeElement);
                }
            }
        }
        // Returning true claims these annotations so no other processor is asked to handle them.
        return true;
    }

    /**
     * Writes the First-Class Source File.
     * @param typeElement The bean class
     */
    private void writeFirstClassProperty(TypeElement typeElement) {
        // Don't process inner classes.
        Element enclosingElement = typeElement.getEnclosingElement();
        // This matches isHasFirstClassPropertyStructure, which also treats nested types as having
        // no structure.
        if (enclosingElement.getKind() != ElementKind.PACKAGE) {
            return;
        }

        Types typeUtils = processingEnv.getTypeUtils();
        try {
            String className = typeElement.getQualifiedName().toString();
            // For an interface the superclass is NoType, so asElement gives null, which
            // isHasFirstClassPropertyStructure answers with false.
            Element superclass = typeUtils.asElement(typeElement.getSuperclass());
            boolean superHasStructure = isHasFirstClassPropertyStructure(superclass);
            String packageName;
            String simpleClassName;
            // Splits at the last dot: "com.x.Person" gives package "com.x" and simple name
            // "Person"; with no dot (-1) the class is in the default package and no package line
            // is written.
            int classNameSeparatorPos = className.lastIndexOf('.');
            if (classNameSeparatorPos <= 0) {
                packageName = null;
                simpleClassName = className;
            } else {
                packageName = className.substring(0, classNameSeparatorPos);
                simpleClassName = className.substring(classNameSeparatorPos + 1);
            }

            // Created through the Filer so the generated interface is compiled in a later round
            // with the rest of the sources.
            FileObject file = processingEnv.getFiler().createSourceFile(className + innerClassSuffix);
            PrintWriter writer = new PrintWriter(file.openWriter());

            if (packageName != null) {
                writer.format("package %s;%n", packageName);
            }
            writer.format("import at.ellevik.firstClass.FirstClassFactory;%n");
            writer.format("import at.ellevik.firstClass.FcProperty;%n");
            writer.format("import at.ellevik.firstClass.FirstClass;%n");
            // A superclass without a dot is in the default package and needs no import.
            if (superHasStructure && superclass.toString().contains(".")) {
                // import fc interface from super class
                writer.format("import %s%s;%n", superclass, innerClassSuffix);

            }
            // For Person without an annotated superclass this yields "public interface
            // Person$fc<FC extends Person> extends FirstClass<FC> {".
            writer.format("public interface %s%s<FC extends %s>",
                    simpleClassName, innerClassSuffix, simpleClassName);
            if (superHasStructure) {
                // Chains to the superclass's generated interface, e.g. "extends Base$fc<FC>", so
                // inherited fields are declared there and not repeated.
                writer.format(" extends %s%s<FC>", superclass.getSimpleName(), innerClassSuffix);
            } else {
                writer.format(" extends FirstClass<FC>");
            }
            writer.format(" {%n");

            // static field to provide factory proxy
            writer.format("  static final %s%s<%s> p = FirstClassFactory.proxy(%s%s.class);%n",
                    simpleClassName, innerClassSuffix,
                    simpleClassName,
                    simpleClassName, innerClassSuffix);

            // Only fields become accessors, in declaration order; methods, constructors and nested
            // types are skipped.
            for (Element enclosedElement : typeElement.getEnclosedElements()) {
                if (enclosedElement.getKind() == ElementKind.FIELD && enclosedElement instanceof VariableElement variableType) {
                    if (variableType.getModifiers().contains(Modifier.STATIC)) {
                        continue;
                    }

                    // Matched by type name string, so the processor needs no compile-time
                    // dependency on that annotation.
                    boolean ignore = variableType.getAnnotationMirrors().stream().anyMatch(
                            am -> ("at.ellevik.firstClass.NonFirstClassProperty").equals(am.getAnnotationType().toString())
                    );
                    if (ignore) {
                        continue;
                    }

                    // Primitive field types have no element, so asElement gives null and they take
                    // the FcProperty branch.
                    Element variableTypeElement = typeUtils.asElement(variableType.asType());
                    if (!isHasFirstClassPropertyStructure(variableTypeElement)) {
                        // Erasure drops type arguments and stripAnnotations drops type-use
                        // annotations, so List<String> tags becomes "FcProperty<java.util.List>
                        // tags();" and int age becomes "FcProperty<Integer> age();".
                        writer.format("  FcProperty<%s> %s();%n",
                                primitiveToObject(typeUtils.erasure(typeUtils.stripAnnotations(variableType.asType())).toString()),
                                enclosedElement.getSimpleName());
                    } else {
                        // sub-property is already first-class property, link to it
                        writer.format("  %s%s<%s> %s();%n",
                                variableTypeElement.asType(), innerClassSuffix,
                                variableTypeElement.asType(),
                                enclosedElement.getSimpleName());
                    }
                }

            }
            writer.format("}%n");
            // Closing flushes the buffered text into the source file.
            writer.close();

        } catch (IOException e) {
            // Rethrown unchecked because process cannot declare IOException; this ends the
            // compilation with an error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if the type is a class having the structure interfaces.
     * @param type The class to check.
     * @return true if the class has the first class property structure.
     */
    private boolean isHasFirstClassPropertyStructure(Element type) {
        // Null covers primitives and missing superclasses; nested types never get a generated
        // interface, so they count as having none.
        if (type == null || type.getEnclosingElement().getKind() != ElementKind.PACKAGE) {
            return false;
        }
        return type.getAnnotationMirrors().stream().anyMatch(
                am -> supportedAnnotations.contains(am.getAnnotationType().toString())
        );
    }

    /**
     * Returns the object correspondent of the primitive type
     * @param maybePrimitive The primitive type name or any other name
     * @return If primitive, the associated object class name. Otherwise, the provided class name.
     */
    private String primitiveToObject(String maybePrimitive) {
        // Only the eight primitive names are boxed; any other name, including arrays such as
        // "int[]", passes through unchanged.
        return switch (maybePrimitive) {
            case "boolean" -> "Boolean";
            case "byte" -> "Byte";
            case "short" -> "Short";
            case "char" -> "Character";
            case "int" -> "Integer";
            case "long" -> "Long";
            case "float" -> "Float";
            case "double" -> "Double";
            default -> maybePrimitive;
        };
    }

}
