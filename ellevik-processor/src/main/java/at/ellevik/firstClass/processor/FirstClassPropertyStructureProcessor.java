/*
 * Generates, for each top-level class annotated with either supported annotation, a source file
 * that declares a companion generic interface named with the "$fc" suffix. process gathers each
 * annotated type once and passes it to writeFirstClassProperty, which writes the interface text.
 * That text holds a list of declared property names, a static proxy instance and one accessor per
 * qualifying instance field. toVariableElement decides which fields qualify.
 * isHasFirstClassPropertyStructure decides whether a superclass or field type is represented by
 * its own $fc interface rather than a plain FcProperty wrapper.
 */
package at.ellevik.firstClass.processor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;
import javax.tools.FileObject;

@SupportedAnnotationTypes({
        "at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport",
        "at.ellevik.firstClass.runtime.annotations.FirstClassSupport",
})


public class FirstClassPropertyStructureProcessor extends AbstractProcessor {
    // Holds the same names as @SupportedAnnotationTypes, matched against an annotation type's
    // string form to tell whether a superclass or field type has a generated structure.
    private static final Set<String> supportedAnnotations = Set.of(
            "at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport",
            "at.ellevik.firstClass.runtime.annotations.FirstClassSupport"
    );

    // Appended to a class name to form the generated interface name, so com.x.Person yields
    // com.x.Person$fc.
    private static final String innerClassSuffix = "$fc";

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // A class carrying both annotations is reported once per annotation, and add returns false
        // the second time. This matters because asking the Filer to create the same source file
        // twice makes it throw.
        Set<TypeElement> written = new HashSet<>();
        for (TypeElement annotation : annotations) {
            Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(annotation);
            for (Element annotatedElement : annotatedElements) {
                if (annotatedElement instanceof TypeElement typeElement && written.add(typeElement)) {
                    String className = typeElement.getQualifiedName().toString();
                    processingEnv.getMessager()
                            .printNote("Writing First-Class structure for: " + className, annotatedElement);
                    writeFirstClassProperty(typeElement);
                }
            }
        }
        // Returning true claims these annotations, so later processors are not offered them.
        return true;
    }

    private void writeFirstClassProperty(TypeElement typeElement) {
        // nested classes get no structure interface of their own
        Element enclosingElement = typeElement.getEnclosingElement();
        if (enclosingElement.getKind() != ElementKind.PACKAGE) {
            return;
        }

        final Types typeUtils = processingEnv.getTypeUtils();
        try {
            String className = typeElement.getQualifiedName().toString();

            Element superclass = typeUtils.asElement(typeElement.getSuperclass());
            // When this is false, as for Object or an unannotated parent, the interface extends
            // FirstClass directly instead of the parent's $fc interface.
            boolean superHasStructure = isHasFirstClassPropertyStructure(superclass);



            String packageName;
            String simpleClassName;
            int classNameSeparatorPos = className.lastIndexOf('.');
            // For "com.x.Person" the last dot is at index 5, giving package "com.x" and simple
            // name "Person". A default-package name has no dot (-1), so no package line is
            // written.
            if (classNameSeparatorPos <= 0) {
                packageName = null;
                simpleClassName = className;
            } else {
                packageName = className.substring(0, classNameSeparatorPos);
                simpleClassName = className.substring(classNameSeparatorPos + 1);
            }

            FileObject file = processingEnv.getFiler().createSourceFile(
                                    className + innerClassSuffix);
            PrintWriter writer = new PrintWriter(file.openWriter());
            if (packageName != null) {
                writer.format("package %s;%n", packageName);
            }
            writer.format("import java.util.List;%n");
            writer.format("import at.ellevik.firstClass.runtime.FirstClassFactory;%n");
            writer.format("import at.ellevik.firstClass.runtime.FcProperty;%n");
            writer.format("import at.ellevik.firstClass.runtime.FirstClass;%n");
            if (superHasStructure) {
                // A superclass in the default package needs no import; otherwise its $fc interface
                // is imported, e.g. "import com.y.Base$fc;".
                if (superclass.toString().contains(".")) {
                    writer.format("import %s%s;%n", superclass, innerClassSuffix);
                }
            }

            // FC is bounded by the annotated class and handed up the extends chain, so inherited
            // accessors share the same type argument.
            writer.format("public interface %s%s<FC extends %s>", simpleClassName, innerClassSuffix, simpleClassName);

            if (superHasStructure) {
                writer.format(" extends %s%s<FC>", superclass.getSimpleName(), innerClassSuffix);
            } else {
                writer.format(" extends FirstClass<FC>");
            }

            writer.format(" {%n");

            // Joins quoted field names with commas, so fields name and age produce
            // List.of("name","age"). A class with no qualifying fields gets List.of().
            StringBuilder sb = new StringBuilder();
            List<? extends Element> elements = typeElement.getEnclosedElements();
            for (Element enclosedElement : elements) {
                VariableElement variableElement = toVariableElement(enclosedElement);
                if (variableElement == null) {
                    continue;
                }
                if (!sb.isEmpty()) {
                    sb.append(",");
                }
                sb.append(String.format("\"%s\"", enclosedElement.getSimpleName()));
            }

            writer.format("  static final List<String> declaredPropertyNames = List.of(%s);%n", sb);
            // p is a proxy of the generated interface, created by the runtime factory and typed
            // with the annotated class as FC.
            writer.format("  static final %s%s<%s> p = FirstClassFactory.proxy(%s%s.class);%n", simpleClassName, innerClassSuffix, simpleClassName, simpleClassName, innerClassSuffix);

            for (Element enclosedElement : elements) {
                VariableElement variableElement = toVariableElement(enclosedElement);
                if (variableElement == null) {
                    continue;
                }

                TypeMirror variableType = variableElement.asType();
                Element variableTypeElement = typeUtils.asElement(variableType);

                // A field whose type is itself an annotated top-level class gets an accessor
                // returning that type's $fc interface, which lets property paths be followed into
                // it.
                boolean isHasStructure = isHasFirstClassPropertyStructure(variableTypeElement);

                if (!isHasStructure) {
                    // Type annotations and type arguments are removed, and primitives are boxed,
                    // because a type argument cannot be primitive. So int becomes
                    // java.lang.Integer and List<String> becomes java.util.List.
                    TypeMirror variableTypeMirror = typeUtils.erasure(typeUtils.stripAnnotations(variableType));
                    if (variableTypeMirror instanceof PrimitiveType primitiveType) {
                        variableTypeMirror = typeUtils.boxedClass(primitiveType).asType();
                    }
                    writer.format("  FcProperty<%s> %s();%n", variableTypeMirror, enclosedElement.getSimpleName());
                } else {
                    writer.format("  %s%s<%s> %s();%n", variableTypeElement.asType(), innerClassSuffix, variableTypeElement.asType(), enclosedElement.getSimpleName());
                }
            }

            writer.format("}%n");

            // Closing flushes the generated text. An IOException from creating or opening the file
            // is rethrown unchecked, which stops processing.
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns the element only if it is an instance field without NonFirstClassProperty, otherwise
    // null. Both loops in writeFirstClassProperty use it, so the name list and the accessors cover
    // the same fields in the same order.
    private static VariableElement toVariableElement(Element enclosedElement) {
        if (enclosedElement.getKind() != ElementKind.FIELD) {
            return null;
        }
        if (enclosedElement instanceof VariableElement variableElement) {
            if (variableElement.getModifiers().contains(Modifier.STATIC)) {
                return null;
            }
            boolean ignore = variableElement.getAnnotationMirrors().stream()
                    .anyMatch(am -> "at.ellevik.firstClass.runtime.annotations.NonFirstClassProperty".equals(am.getAnnotationType().toString()));
            if (ignore) {
                return null;
            }
            return variableElement;
        }
        return null;
    }

    private boolean isHasFirstClassPropertyStructure(Element type) {
        // A null element, as asElement gives for primitive types, yields false. Nested types also
        // yield false, in line with only top-level classes getting an interface.
        if (type == null || type.getEnclosingElement().getKind() != ElementKind.PACKAGE) {
            return false;
        }

        return type.getAnnotationMirrors().stream()
                .anyMatch(am -> supportedAnnotations.contains(am.getAnnotationType().toString()));
    }



}
