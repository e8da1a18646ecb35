/*
 * Property descriptor that also exposes named child properties; findFirstClass narrows a child to
 * FirstClass or throws IllegalArgumentException.
 */
package at.ellevik.firstClass.runtime;

import java.util.Collection;

@SuppressWarnings("unused")
public interface FirstClass<T> extends Cloneable, FcProperty<T> {

    <DUMMY> FcProperty<DUMMY> findProperty(String name);

    default <DUMMY> FirstClass<DUMMY> findFirstClass(String name) {
        FcProperty<DUMMY> property;
        // Unknown names also throw, since null fails instanceof.
        if((property = findProperty(name)) instanceof FirstClass<DUMMY> ret)
            return ret;
        throw new IllegalArgumentException(name + " not a nested property");
    }

    Collection<FcProperty<Object>> getProperties();


    Class<T> getFirstClassType();
}
