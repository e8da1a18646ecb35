/*
 * Contract of a handle on one bean property: it reports its type, owning class, parent in a nested
 * chain and annotations, and reads or writes the property on an object passed in.
 */
package at.ellevik.firstClass.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;

public interface FcProperty<T> {

    FcProperty<?> getParent();

    Class<?> getDeclaringClass();

    Class<T> getType();

    T get(Object obj, boolean direct);

    /**
     * Shorthand for the non-direct read; in the tests that path calls the bean's getter, while
     * direct true reads the field.
     */
    default T get(Object obj) {
        return get(obj, false);
    }

    void set(Object obj, T value, boolean direct);

    boolean isWriteable(Object obj, boolean direct);

    boolean isReadable(Object obj, boolean direct);

    boolean isWriteable();

    boolean isReadable();

    String getName();

    String getPropertyName();

    <A extends Annotation> A getAnnotation(Class<A> annotationClass);

    AnnotatedType getAnnotatedType();

    boolean isBackedByField();
}
