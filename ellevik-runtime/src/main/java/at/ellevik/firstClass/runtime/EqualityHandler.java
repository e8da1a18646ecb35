/*
 * Compares old and new values; default getOrder returns Integer.MAX_VALUE.
 */
package at.ellevik.firstClass.runtime;

public interface EqualityHandler {

    default int getOrder() {return Integer.MAX_VALUE;}
    Boolean equals(Object oldValue, Object newValue);
}
