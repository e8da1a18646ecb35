/*
 * Maps bean classes to their generated companion interfaces, named with a $fc suffix, and back
 * again, caching both answers per class with ClassValue. getFirstClass loads the companion through
 * the bean's class loader and returns its static field p, and getFcOwnerClass strips the suffix to
 * find the bean. findProperty then walks dotted names through nested companions.
 */
package at.ellevik.firstClass.runtime;

public class FcUtils {
    private static final String FC_SUFFIX = "$fc";

    private static final ClassValue<FirstClass<?>> firstClasses = new ClassValue<>() {
        @Override
        protected FirstClass<?> computeValue(Class<?> type) {
            // A class already recognized as a companion is used as is, so Person and Person$fc
            // both lead to the same p.
            Class<?> fcType = getFcOwnerClass(type) != null ? type : loadClass(type.getName() + FC_SUFFIX, type);
            // The loaded name may not exist, or may exist without being a FirstClass interface
            // ending in $fc; either case gives null.
            if (fcType == null || getFcOwnerClass(fcType) == null) {
                return null;
            }
            try {
                // Reading p initializes the companion; a missing or inaccessible p becomes
                // IllegalStateException.
                return (FirstClass<?>) fcType.getField("p").get(null);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private static final ClassValue<Class<?>> fcOwnerClasses = new ClassValue<>() {
        @Override
        protected Class<?> computeValue(Class<?> type) {
            String name = type.getName();
            if (!type.isInterface() || !name.endsWith(FC_SUFFIX) || !FirstClass.class.isAssignableFrom(type)) {
                return null;
            }
            // For at.x.Person$fc the three-character suffix is cut and at.x.Person is loaded; a
            // missing owner gives null.
            return loadClass(name.substring(0, name.length() - FC_SUFFIX.length()), type);
        }
    };

    public static Class<?> getFcOwnerClass(Class<?> type) {
        return fcOwnerClasses.get(type);
    }

    public static FirstClass<?> getFirstClass(Class<?> type) {
        return firstClasses.get(type);
    }

    public static <T> FcProperty<T> findProperty(FirstClass<?> firstClass, String name) {
        FcProperty<T> property = null;
        // For address.country.code, address yields Address$fc, country yields Country$fc and code
        // the String handle; after a plain property such as name, the next segment finds no
        // FirstClass and the result is null.
        for (String propertyName : name.split("\\.")) {
            if (firstClass == null) {
                return null;
            }
            property = firstClass.findProperty(propertyName);
            firstClass = property instanceof FirstClass<?> nested ? nested : null;
        }
        return property;
    }

    private static Class<?> loadClass(String name, Class<?> neighbour) {
        try {
            // false leaves the class uninitialized; the neighbour's loader resolves the name next
            // to the bean.
            return Class.forName(name, false, neighbour.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
