/*
 * Describes a property whose type is a generated $fc class, and lazily builds the map of its child
 * property definitions. On the first findProperty or getProperties call, init picks one of two
 * sources. With no struct given, it walks the $fc interface hierarchy and reads each class's
 * static declaredPropertyNames list. Otherwise it copies the property list of an existing
 * FirstClass struct and re-parents each child under this definition. Children are created through
 * FirstClassFactory.createPropertyDefinition, so nested $fc types become further
 * FcFirstClassDefinition nodes, and the result keeps insertion order behind an unmodifiable view.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class FcFirstClassDefinition<T> extends FcPropertyDefinition<T> implements FirstClass<T> {

    private final Class<T> firstClassType;
    private final FirstClass<?> firstClassStruct;
    /**
     * Resolved lazily in getType from firstClassType via FcUtils.getFcOwnerClass; the check is not
     * synchronized, so concurrent first calls may each compute it.
     */
    private Class<T> classType;
    /**
     * Null until init runs; afterwards an unmodifiable, insertion-ordered map keyed by property
     * name.
     */
    private Map<String, FcProperty<Object>> propertiesByName;

    FcFirstClassDefinition(
            FcProperty<?> parentProperty, Class<?> declaringClass,
            String name, Class<T> firstClassType, FirstClass<?> firstClass) {
        super(parentProperty, declaringClass, name);

        this.firstClassType = firstClassType;
        if(!firstClassType.getName().endsWith("$fc"))
            throw new IllegalArgumentException("First class must be an $fc class");

        this.firstClassStruct = firstClass;
    }

    @Override
    public Class<T> getType() {
        if(this.classType == null) {
            this.classType = (Class<T>) FcUtils.getFcOwnerClass(this.firstClassType);
        }
        return classType;
    }

    @Override
    public Class<T> getFirstClassType() {
        return this.firstClassType;
    }

    @Override
    public <DUMMY> FcProperty<DUMMY> findProperty(String name) {
        if(propertiesByName == null) {
            init();
        }

        return (FcProperty<DUMMY>) propertiesByName.get(name);
    }

    @Override
    public Collection<FcProperty<Object>> getProperties() {
        if(propertiesByName == null) {
            init();
        }
        return propertiesByName.values();
    }

    private void init() {
        Map<String, FcProperty<Object>> propertiesByName;
        // A null struct means this is a root definition built from the $fc class itself, as
        // FirstClassFactory.proxy creates; otherwise the children mirror the given struct's
        // properties.
        if (this.firstClassStruct == null) {
            propertiesByName = firstInit(this.firstClassType);
        } else {
            propertiesByName = nestedInit(this.firstClassStruct);
        }

        this.propertiesByName = Collections.unmodifiableMap(propertiesByName);
    }

    private Map<String, FcProperty<Object>> nestedInit(final FirstClass<?> firstClassStruct) {
        Map<String, FcProperty<Object>> propertiesByName = new LinkedHashMap<>();
        for (FcProperty<Object> property : firstClassStruct.getProperties()) {
            // Each child keeps its original declaring class and name but takes this definition as
            // parent, so its resolve walks through this property when reading or writing.
            var nestedProperty = FirstClassFactory.createPropertyDefinition(
                    this, property.getDeclaringClass(), property.getName(), (Class<Object>) property.getType());
            propertiesByName.put(nestedProperty.getPropertyName(), nestedProperty);
        }
        return propertiesByName;
    }

    private Map<String, FcProperty<Object>> firstInit(final Class<?> firstClassType) {
        List<Class<?>> hierarchy = new ArrayList<>();
        Class<?> propertyClass = firstClassType;
        // Collects the starting class plus its chain of first superinterfaces, stopping at
        // FirstClass itself or at a non-FirstClass interface. Only getInterfaces()[0] is followed.
        // addFirst puts ancestors before descendants, so inherited properties are inserted first,
        // e.g. B$fc extends A$fc extends FirstClass gives [A$fc, B$fc].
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

        Map<String, FcProperty<Object>> propertiesByName = new LinkedHashMap<>();


        for (Class<?> hierarchyClass : hierarchy) {
            // Maps method name to method; an overloaded name within one class throws
            // IllegalStateException instead of choosing one.
            var declaredMethods = Stream.of(hierarchyClass.getDeclaredMethods())
                    .collect(Collectors.toMap(Method::getName, Function.identity(),
                            (u, method) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            },
                            LinkedHashMap::new));
            List<String> declaredPropertyNames;
            try {
                // Each class in the hierarchy must declare a static declaredPropertyNames field;
                // its absence or inaccessibility is rethrown as RuntimeException.
                declaredPropertyNames = (List<String>) hierarchyClass.getDeclaredField("declaredPropertyNames").get(null);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
            for (String propertyName : declaredPropertyNames) {
                var fcMethod = declaredMethods.get(propertyName);
                // A name only becomes a property when a matching no-arg method returns an
                // FcProperty type and its declaring class has an owner class; other names are
                // skipped silently. A later class reusing a name replaces the value but keeps the
                // earlier position in the LinkedHashMap.
                if (fcMethod != null
                        && fcMethod.getParameterCount() == 0
                        && FcProperty.class.isAssignableFrom(fcMethod.getReturnType())
                        && FcUtils.getFcOwnerClass(fcMethod.getDeclaringClass()) != null) {

                    FcProperty<Object> fcProperty = FirstClassFactory.createPropertyDefinition(
                            this, FcUtils.getFcOwnerClass(fcMethod.getDeclaringClass()),
                            fcMethod.getName(), (Class<Object>) fcMethod.getReturnType());
                    propertiesByName.put(fcProperty.getPropertyName(), fcProperty);
                }
            }
        }
        return propertiesByName;
    }

    @Override
    public String toString() {
        // For a root definition, getPropertyName is null and String.join renders it as the text
        // null.
        return String.join(
                ".",
                this.firstClassType.getName(), getPropertyName());
    }
}
