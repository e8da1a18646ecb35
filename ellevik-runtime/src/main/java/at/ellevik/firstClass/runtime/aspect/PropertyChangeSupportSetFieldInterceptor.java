/*
 * Byte Buddy delegation target for an intercepted field write: it runs the bean's lazy setup on
 * the first real write, fires a change event for the field, and returns the new value unchanged.
 */
package at.ellevik.firstClass.runtime.aspect;

import at.ellevik.firstClass.runtime.PropertySupportInterface;
import at.ellevik.firstClass.runtime.annotations.IgnoreParentHandling;

import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

public class PropertyChangeSupportSetFieldInterceptor {

    @RuntimeType
    public static Object setField(@RuntimeType Object newValue, @RuntimeType Object oldValue,
                                  PropertySupportInterface target, String fieldName, boolean registerOnly,
                                  @Origin Class<?> declaringClass) throws NoSuchFieldException {
        // With registerOnly true, firstSet is never called because of short-circuit evaluation, so
        // lazy setup is neither run nor used up.
        if (!registerOnly && target.firstSet()) {
            target.lazySetup();
        }
        // The IgnoreParentHandling mark is read from the field declared in the intercepted
        // method's class and travels with the event.
        boolean ignoreParentHandling = declaringClass.getDeclaredField(fieldName).isAnnotationPresent(IgnoreParentHandling.class);
        target.firePropertyChange(fieldName, oldValue, newValue, ignoreParentHandling);
        return newValue;
    }
}
