/*
 * Creates dynamic proxies that implement an $fc interface, each backed by a property definition.
 * Calling a no-arg accessor on a proxy builds a child definition parented to that proxy's property
 * and wraps it in a new proxy of the accessor's return type. So chained calls like root.a().b()
 * yield a definition whose resolve path runs through a and b. FcProperty, FirstClass and Object
 * methods run on the wrapped definition.
 */
package at.ellevik.firstClass.runtime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@SuppressWarnings("unused")
public class FirstClassFactory {
    private record FirstClassInterfaceHandler(FcProperty<?> property) implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method fcMethod, Object[] args) throws Throwable {

            // methods of FcProperty/FirstClass and the Object methods are delegated to the wrapped property,
            // property accessors of the $fc interface return a proxy for the nested property

            if (FcProperty.class.equals(fcMethod.getDeclaringClass())
                    || FirstClass.class.equals(fcMethod.getDeclaringClass())
                    || "hashCode".equals(fcMethod.getName())
                    || "equals".equals(fcMethod.getName())
                    || "toString".equals(fcMethod.getName())
            ) {
                try {
                    // Reflective call on the wrapped definition; unwrapping
                    // InvocationTargetException rethrows the definition's own exception to the
                    // proxy caller.
                    return fcMethod.invoke(property, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            else if("getClass".equals(fcMethod.getName())) {
                return fcMethod.getDeclaringClass();
            }
            else {
                if (fcMethod.getParameterCount() == 0
                        && FcProperty.class.isAssignableFrom(fcMethod.getReturnType())) {
                    // Each call creates a fresh definition and proxy with nothing cached here,
                    // though the reflective metadata behind it is cached by
                    // StaticPropertyDefinition.
                    FcProperty<Object> fcProperty = createPropertyDefinition(property, FcUtils.getFcOwnerClass(fcMethod.getDeclaringClass()), fcMethod.getName(), (Class<Object>) fcMethod.getReturnType());
                    return proxy(fcMethod.getReturnType(), fcProperty);
                } else {
                    // Any other method, such as one taking arguments, returns null.
                    return null;
                }
            }
        }
    }

    static FcProperty<Object> createPropertyDefinition(
            FcProperty<?> parentProperty, Class<?> declaringClass, String propertyName, Class<Object> type) {
        FcProperty<Object> fcProperty;
        // Types for which FcUtils.getFirstClass yields a struct become FcFirstClassDefinition
        // nodes that can list children; all others become plain leaf definitions.
        var firstClass = FcUtils.getFirstClass(type);
        if (firstClass != null) {
            fcProperty = new FcFirstClassDefinition<>(
                    parentProperty, declaringClass, propertyName, ((FirstClass<Object>) firstClass).getFirstClassType(), firstClass);

        } else {
            fcProperty = new FcPropertyDefinition<>(parentProperty, declaringClass, propertyName);
        }
        return fcProperty;
    }


    public static <E> E proxy(final Class<?> pcClass) {

        // The root has no parent, declaring class or name, and its struct is null, so its children
        // are read from pcClass's declaredPropertyNames.
        FcFirstClassDefinition<?> rootFirstClass = new FcFirstClassDefinition<>(null, null,null, pcClass, null);

        return (E) Proxy.newProxyInstance(
                pcClass.getClassLoader(),
                new Class[]{pcClass},
                new FirstClassInterfaceHandler(rootFirstClass)
        );
    }

    private static <E> E proxy(Class<?> pcClass, FcProperty<?> property) {

        return (E) Proxy.newProxyInstance(
                pcClass.getClassLoader(),
                new Class[]{pcClass},
                new FirstClassInterfaceHandler(property)
        );
    }

}
