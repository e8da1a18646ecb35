/*
 * Resolves, by reflection on a model class, the field, getter and setter behind one property name,
 * along with the property's value type, and caches one definition per class and name. The type
 * comes from the field if declared, else from the getter's return type, else from the setter's
 * single parameter, and members that are not found stay null.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PropertyClassDefinition {

	private final static Map<Class<?>, Map<String, PropertyClassDefinition>> classPropertyDefinitions = new ConcurrentHashMap<>(
			512);

	public final String fieldName;
	public final Class<?> modelClass;
	public final Field reflectField;
	public final Method getterMethod;
	public final Method setterMethod;

	private final Class<?> type;

	PropertyClassDefinition(Class<?> modelClass, String fieldName) {

		// For fieldName "name" this yields getName, isName and setName; an empty name fails at
		// charAt.
		String propName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);

		String getterMethodName = "get" + propName;
		String getterMethodNameIs = "is" + propName;
		String setterMethodName = "set" + propName;

		Class<?> type = null;

		// TODO: private field inheritance
		Field reflectField = null;
		try {
			// Only fields declared on modelClass itself are found, and a missing field leaves
			// reflectField and the type null for the later steps.
			reflectField = modelClass.getDeclaredField(fieldName);

			if (Modifier.isPrivate(reflectField.getModifiers())) {
				reflectField.setAccessible(true);
			}

			type = reflectField.getType();
		} catch (NoSuchFieldException e) {
		}

		Method getterMethod = null;
		// The get form wins over the is form when both exist.
		try {
			getterMethod = modelClass.getDeclaredMethod(getterMethodName);
		} catch (NoSuchMethodException e) {
			try {
				getterMethod = modelClass.getDeclaredMethod(getterMethodNameIs);
			} catch (NoSuchMethodException e2) {
			}
		}

		if (type == null && getterMethod != null) {
			type = getterMethod.getReturnType();
		}

		Method setterMethod = null;
		try {
			// Once a type is known, the setter must take exactly that parameter type; a missing
			// setter leaves setterMethod null.
			setterMethod = findSetter(modelClass, setterMethodName, type);

			if (setterMethod.getParameterTypes().length == 1 && type == null) {
				type = setterMethod.getParameterTypes()[0];
			}
		} catch (NoSuchMethodException e) {
		}

		this.modelClass = modelClass;
		this.fieldName = fieldName;
		this.reflectField = reflectField;
		this.getterMethod = getterMethod;
		this.setterMethod = setterMethod;

		this.type = type;
	}

	private Method findSetter(Class<?> modelClass, String setterMethodName, Class<?> type)
			throws NoSuchMethodException {

		if (type != null) {
			return modelClass.getDeclaredMethod(setterMethodName, type);
		}

		// With no type known, the first declared one-argument method of that name is taken.
		for (Method method : modelClass.getDeclaredMethods()) {
			if (method.getParameterTypes().length == 1
					&& setterMethodName.equals(method.getName())) {
				return method;
			}
		}

		throw new NoSuchMethodException(setterMethodName);
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * computeIfAbsent on both concurrent maps builds each class-and-name definition at most once,
	 * and later calls return the same instance.
	 */
	public static PropertyClassDefinition getDefinition(Class<?> declaringClass, String name) {

		Map<String, PropertyClassDefinition> propertyDefinitions = classPropertyDefinitions
				.computeIfAbsent(declaringClass,
						k -> new ConcurrentHashMap<String, PropertyClassDefinition>(256));

		return propertyDefinitions
				.computeIfAbsent(name,
						n -> new PropertyClassDefinition(declaringClass, n));
	}
}
