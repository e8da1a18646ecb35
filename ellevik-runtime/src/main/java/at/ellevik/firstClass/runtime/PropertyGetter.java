/*
 * Strategy for reading a property value, either from a field or by invoking a getter on the source
 * object.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface PropertyGetter {

    <T> T getField(FcProperty<T> property, Field field, Object source) throws IllegalAccessException;

    <T> T getFieldMethod(FcProperty<T> property, Method method, Object source) throws IllegalAccessException, InvocationTargetException;

}
