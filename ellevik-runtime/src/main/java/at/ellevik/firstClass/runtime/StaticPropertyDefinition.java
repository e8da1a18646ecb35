/*
 * Holds reflective metadata for one named property of a class: its field, getter, setter and type,
 * found by get/is/set naming. Instances are built once per class and name and cached in a
 * two-level concurrent map through getDefinition, so every property definition for the same member
 * shares one instance. Only members declared directly on the class are searched, not inherited
 * ones.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class StaticPropertyDefinition {
    private static final Map<Class<?>, Map<String, StaticPropertyDefinition>> staticPropertyDefinitions = new ConcurrentHashMap<>(1024);
    private final Class<?> declaringClass;

    public final String fieldName;
    public final Class<?> modelClass;
    public final Field reflectField;
    public final Method getterMethod;
    public final Method setterMethod;
    private final Class<?> type;

    StaticPropertyDefinition(Class<?> declaringClass, String fieldName) {
        this.declaringClass = declaringClass;
        // Only the first character is capitalized, e.g. street gives getStreet, isStreet and
        // setStreet; an empty name throws StringIndexOutOfBoundsException.
        String propName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        String getterMethodName = "get" + propName;
        String getterMethodNameIs = "is" + propName;
        String setterMethodName = "set" + propName;
        Class<?> type = null;
        Field reflectField = null;
        try {
            reflectField = declaringClass.getDeclaredField(fieldName);
            type = reflectField.getType();
        } catch (NoSuchFieldException ignored) {}
        Method getterMethod = null;
        try {
            getterMethod = declaringClass.getDeclaredMethod(getterMethodName);
        } catch (NoSuchMethodException ignored) {
            try {
                getterMethod = declaringClass.getDeclaredMethod(getterMethodNameIs);
            } catch (NoSuchMethodException ignored1) {}
        }
        // The type comes from the field, else the getter's return type, else the setter's only
        // parameter; the setter search is exact-typed when a type is already known.
        if(type == null && getterMethod != null) {
            type = getterMethod.getReturnType();
        }

        Method setterMethod = null;

        try {
            setterMethod = findSetter(declaringClass, setterMethodName, type);
            if(type == null) {
                type = setterMethod.getParameterTypes()[0];
            }
        } catch (NoSuchMethodException ignored) {}

        // A name with no field, no zero-arg getter and no one-parameter setter is rejected here.
        if(type == null)
            throw new IllegalStateException();


        this.modelClass = declaringClass;
        this.fieldName = fieldName;
        this.reflectField = reflectField;
        this.getterMethod = getterMethod;
        this.setterMethod = setterMethod;
        this.type = type;

    }

    private Method findSetter(Class<?> modelClass, String setterMethodName, Class<?> type) throws NoSuchMethodException {
        if(type != null) {
            return modelClass.getDeclaredMethod(setterMethodName, type);
        } else {
            // Without a known type, the first declared one-parameter method with the setter name
            // wins.
            for (Method method : modelClass.getDeclaredMethods()) {
                if(method.getParameterTypes().length == 1 && setterMethodName.equals(method.getName())) {
                    return method;
                }
            }
            throw new NoSuchMethodException(setterMethodName);
        }
    }

    public Class<?> getDeclaringClass() {
        return declaringClass;
    }
    public Class<?> getType() {
        return type;
    }


    public static StaticPropertyDefinition getDefinition(Class<?> declaringClass, String name) {
        // computeIfAbsent runs construction at most once per class and name; if the constructor
        // throws, nothing is cached for that name.
        var propertyDefinitions = staticPropertyDefinitions.computeIfAbsent(
                declaringClass, c -> new ConcurrentHashMap<>(256));
        return propertyDefinitions.computeIfAbsent(
                name, n -> new StaticPropertyDefinition(declaringClass, n));
    }

}
