/*
 * Describes a property whose own type is a first-class interface, and builds that type's nested
 * properties only when they are first requested. Both findProperty and getProperties call init,
 * which collects the interface chain and turns each qualifying no-argument method returning
 * FcProperty into a child definition through FirstClassFactory, with this object as parent.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

class FcLazyFirstClassPropertyDefinition<T>
	extends FcPropertyDefinition<T>
	implements FirstClass<T> {

	private final Class<?> firstClassType;
	private final Class<T> classType;
	/**
	 * Both collections stay null until init runs and are then assigned together, so either null
	 * check is enough to trigger it.
	 */
	private Collection<FcProperty<?>> properties;
	private Map<String, FcProperty<?>> propertiesByName;

	FcLazyFirstClassPropertyDefinition(FcProperty<?> parentProperty,
			Class<?> firstClassType,
			Class<?> declaringClass,
			String name) {

		super(parentProperty, declaringClass, name);

		this.firstClassType = firstClassType;

		// The type reported by getType is the owner class FcUtils derives from the first-class
		// interface, not the interface itself.
		this.classType = (Class<T>) FcUtils.getFcOwnerClass(firstClassType);
	}

	@Override
	public Class<T> getType() {
		return classType;
	}

	@Override
	public <DUMMY> FcProperty<DUMMY> findProperty(String name) {
		if (propertiesByName == null) {
			init();
		}
		return (FcProperty<DUMMY>) propertiesByName.get(name);
	}

	@Override
	public <DUMMY> Collection<FcProperty<DUMMY>> getProperties() {
		if (properties == null) {
			init();
		}
		return (Collection<FcProperty<DUMMY>>) (Collection) properties;
	}

	private void init() {

		ClassPool classPool = ClassPool.getDefault();

		List<Class<?>> hierarchy = new ArrayList<>();

		// walk up the first interface chain, most general type first
		Class<?> propertyClass = firstClassType;
		// For A extending B extending FirstClass, the loop adds A, moves to B and puts it in
		// front, then stops at FirstClass, giving [B, A]; only the first listed interface of each
		// type is followed.
		do {
			if (hierarchy.isEmpty()) {
				hierarchy.add(propertyClass);
			} else {
				hierarchy.addFirst(propertyClass);
			}

			if (propertyClass.getInterfaces().length > 0) {
				propertyClass = propertyClass.getInterfaces()[0];
			} else {
				propertyClass = null;
			}
		} while (propertyClass != null
				&& FirstClass.class.isAssignableFrom(propertyClass)
				&& FirstClass.class != propertyClass);

		List<FcProperty<?>> properties = new ArrayList<>();
		Map<String, FcProperty<?>> propertiesByName = new LinkedHashMap<>();
		
		for (Class<?> hierarchyClass : hierarchy) {
			try {
				CtClass ctClass = classPool.get(hierarchyClass.getName());

				for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {

					// Javassist supplies the declared method names, and each is then looked up by
					// reflection as a method with no parameters.
					Method fcMethod = hierarchyClass.getDeclaredMethod(ctMethod.getName());

					if (fcMethod.getParameterCount() == 0
							&& FcProperty.class.isAssignableFrom(fcMethod.getReturnType())
							&& FcUtils.getFcOwnerClass(fcMethod.getDeclaringClass()) != null) {
						FcProperty<?> fcProperty = FirstClassFactory.createPropertyDefinition(
								this,
								fcMethod);

						properties.add(fcProperty);
						// When a more specific type redeclares a name, the map keeps the later
						// definition at the earlier position, while the list holds both.
						propertiesByName.put(fcProperty.getPropertyName(), fcProperty);
					}
				}
			} catch (NotFoundException | NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}

		this.properties = properties;
		this.propertiesByName = propertiesByName;
	}

	@Override
	public String toString() {
		return String.join(".", firstClassType.getName(), getPropertyName());
	}
}
