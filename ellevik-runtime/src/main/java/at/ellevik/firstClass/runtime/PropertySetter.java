/*
 * Strategy for writing a value into an object, either through a field or by invoking a setter
 * method.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface PropertySetter {

    <T> void setField(FcProperty<T> property, Field field, Object obj, T value) throws IllegalAccessException;

    <T> void setFieldMethod(FcProperty<T> property, Method method, Object obj, T value) throws IllegalAccessException, InvocationTargetException;
}
