/*
 * Describes one property reachable from a root object through a chain of parent properties, and
 * reads or writes it by reflection. Its static metadata (field, getter, setter, type) comes from
 * the shared StaticPropertyDefinition cache keyed by declaring class and name. Each object-taking
 * get, set and accessibility check first calls resolve, which walks from the root object through
 * the parent chain to the object that owns this property. The actual access then goes to
 * FirstClassConfiguration.propertyGetter or propertySetter. A null definition marks a root with no
 * declaring class, which reads back the object it is given.
 */
package at.ellevik.firstClass.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.util.ArrayList;
import java.util.List;

class FcPropertyDefinition<T> implements FcProperty<T> {
    /**
     * Ancestors from outermost to direct parent, built on the first resolve and cached; this
     * property itself is not included.
     */
    private List<FcProperty<?>> propertyPath;
    private final FcProperty<?> parentProperty;
    private final StaticPropertyDefinition definition;
    /**
     * Cached dotted path computed by getName.
     */
    private transient String propName;

    FcPropertyDefinition(FcProperty<?> parentProperty, Class<?> declaringClass, String name) {
        this.parentProperty = parentProperty;
        // Root definitions pass a null declaring class and so carry no metadata; most accessors
        // then return null, false or an empty name.
        if(declaringClass != null) {
            this.definition = StaticPropertyDefinition.getDefinition(declaringClass, name);
        } else {
            definition = null;
        }
    }

    @Override
    public FcProperty<?> getParent() {
        return this.parentProperty;
    }

    @Override
    public Class<?> getDeclaringClass() {
        return definition != null ? definition.getDeclaringClass() : null;
    }

    @Override
    public Class<T> getType() {
        return definition != null ? (Class<T>) definition.getType() : null;
    }

    @Override
    public T get(Object obj, boolean direct) {
        obj = resolve(obj);
        return _get(obj, direct);

    }

    /**
     * With a null object or no metadata the input is returned unchanged, which is how a root
     * definition passes its object through resolve. direct=true, or a missing getter, reads the
     * field; otherwise the getter is invoked. Any failure, including checked reflection errors, is
     * wrapped in RuntimeException.
     */
    private T _get(Object obj, boolean direct) {
        if(obj == null || this.definition == null)
            return (T) obj;

        try {
            if(direct || definition.getterMethod == null) {
                //noinspection unchecked
                return (T)FirstClassConfiguration.propertyGetter.getField(this, this.definition.reflectField, obj);
            } else {
                //noinspection unchecked
                return (T)FirstClassConfiguration.propertyGetter.getFieldMethod(
                        this, this.definition.getterMethod, obj
                );
            }

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private Object resolve(Object obj) {
        if(obj == null)
            return null;

        // Example: for a.b.c, property c's path is [a, b]; resolve calls a._get on the root, then
        // b._get on that result, and returns b's value, which is the object holding c.
        if(this.propertyPath == null) {
            List<FcProperty<?>> properties = new ArrayList<>();
            FcProperty<?> parentProperty = this.parentProperty;
            while(parentProperty != null) {
                properties.addFirst(parentProperty);
                parentProperty = parentProperty.getParent();
            }
            this.propertyPath = properties;
        }
        if(this.propertyPath.isEmpty()) {
            return obj;
        }
        for (FcProperty<?> prop : this.propertyPath) {
            // Intermediate hops use getters when present (direct=false) whatever the caller's
            // flag; a null at any hop ends resolution with null.
            obj = ((FcPropertyDefinition<Object>)prop)._get(obj, false);
            if(obj == null) {
                return null;
            }
        }
        return obj;
    }


    @Override
    public void set(Object obj, T value, boolean direct) {
        // A null intermediate object makes the write a silent no-op, since _set returns early.
        obj = resolve(obj);
        _set(obj, value, direct);
    }

    @Override
    public boolean isWriteable(Object obj, boolean direct) {
        if(definition == null)
            return false;
        if(!direct  && definition.setterMethod == null)
            return false;
        if(direct && definition.reflectField == null)
            return false;
        // Metadata for the requested access mode is checked first; only then must the chain
        // resolve to a non-null owner.
        obj = resolve(obj);
        return obj != null;
    }

    @Override
    public boolean isReadable(Object obj, boolean direct) {
        if(definition == null)
            return false;
        if(!direct  && definition.getterMethod == null)
            return false;
        if(direct && definition.reflectField == null)
            return false;
        obj = resolve(obj);
        return obj != null;
    }

    @Override
    public boolean isWriteable() {
        return definition != null && (definition.reflectField != null || definition.setterMethod != null);
    }

    @Override
    public boolean isReadable() {
        return definition != null && (definition.reflectField != null ||  definition.getterMethod != null);
    }

    private void _set(Object obj, T value, boolean direct) {
        if(obj == null)
            return;
        try {
            // The setter is used unless direct is requested or no setter exists; otherwise the
            // field is written.
            if(!direct && definition.setterMethod != null) {
                //noinspection unchecked
                FirstClassConfiguration.propertySetter.setFieldMethod(
                        this, this.definition.setterMethod, obj, value);
            } else {
                //noinspection unchecked
                FirstClassConfiguration.propertySetter.setField(
                        this, this.definition.reflectField, obj, value);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        if(definition == null)
            return "";
        // Built recursively from the parent's name, e.g. parent address and field street give
        // address.street; a root parent returns an empty name, so no leading dot appears.
        if(propName == null) {
            StringBuilder sb = new StringBuilder();
            if (parentProperty != null) {
                sb.append(parentProperty.getName());
            }
            if(!sb.isEmpty()) {
                sb.append(".");
            }
            sb.append(definition.fieldName);
            this.propName = sb.toString();
        }

        return this.propName;
    }

    @Override
    public String getPropertyName() {
        return definition != null ? definition.fieldName : null;
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
        // Lookup prefers the field, then the getter; for a setter-only property it scans the
        // annotations on the setter's first parameter.
        if(definition.reflectField != null) {
            return definition.reflectField.getAnnotation(annotationClass);
        } else if(definition.getterMethod != null) {
            return definition.getterMethod.getAnnotation(annotationClass);
        } else if(definition.setterMethod != null) {
            for (Annotation a : definition.setterMethod.getParameterAnnotations()[0]) {
                if(annotationClass.isInstance(a)) {
                    return annotationClass.cast(a);
                }
            }
        }
        return null;
    }

    @Override
    public AnnotatedType getAnnotatedType() {
        // Same precedence as getAnnotation: the field's type, then the getter's return type, then
        // the setter's first parameter type.
        if(definition.reflectField != null) {
            return definition.reflectField.getAnnotatedType();
        } else if(definition.getterMethod != null) {
            return definition.getterMethod.getAnnotatedReturnType();
        } else if(definition.setterMethod != null) {
            return definition.setterMethod.getAnnotatedParameterTypes()[0];
        }
        return null;
    }

    @Override
    public boolean isBackedByField() {
        return definition.reflectField != null;
    }

    @Override
    public String toString() {
        return definition != null ? this.definition.modelClass.getName() + " " + this.definition.fieldName : "?";
    }

}
