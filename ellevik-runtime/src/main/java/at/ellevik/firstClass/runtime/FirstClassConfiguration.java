/*
 * Holds the static, mutable hooks that property handles use to read fields, call accessors, write
 * values and compare old with new values. Replacing a hook changes what the handles do, so the
 * tests restore the defaults in finally.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class FirstClassConfiguration {

    public static PropertyGetter propertyGetter = new PropertyGetter() {
        @Override
        public <T> T getField(FcProperty<T> property, Field field, Object source) throws IllegalAccessException {
            // setAccessible lets the default getter read private fields; primitive values come
            // back boxed from Field.get.
            field.setAccessible(true);
            return (T) field.get(source);
        }

        @Override
        public <T> T getFieldMethod(FcProperty<T> property, Method method, Object source) throws IllegalAccessException, InvocationTargetException {
            // The accessor is called with no arguments; an exception thrown inside it arrives
            // wrapped in InvocationTargetException.
            return (T) method.invoke(source);
        }
    };

    public static PropertySetter propertySetter = new PropertySetter() {
        @Override
        public <T> void setField(FcProperty<T> property, Field field, Object obj, T value) throws IllegalAccessException {
            field.setAccessible(true);
            field.set(obj, value);
        }

        @Override
        public <T> void setFieldMethod(FcProperty<T> property, Method method, Object obj, T value) throws IllegalAccessException, InvocationTargetException {
            method.invoke(obj, value);
        }
    };

    /**
     * True means the values count as unchanged; the tests show a handler returning null making a
     * setter throw IllegalStateException.
     */
    public static EqualityHandler equalityHandler = Objects::equals;
}
