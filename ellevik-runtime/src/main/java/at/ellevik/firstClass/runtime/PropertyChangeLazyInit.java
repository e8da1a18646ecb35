/*
 * Declares one no-argument callback, propertyChangeLazyInit, returning nothing.
 */
package at.ellevik.firstClass.runtime;

public interface PropertyChangeLazyInit {

    void propertyChangeLazyInit();
}
