/*
 * Lets callers treat a bean as a property-change source: add or remove listeners for all
 * properties or one name, fire events, and run a lazy setup when firstSet says the first write is
 * happening.
 */
package at.ellevik.firstClass.runtime;

import at.ellevik.firstClass.runtime.aspect.PropertyChangeSupport;

import java.beans.PropertyChangeListener;

public interface PropertySupportInterface {

    boolean firstSet();

    void lazySetup();

    void firePropertyChange(String name, Object oldValue, Object newValue, boolean ignoreParentHandling);

    boolean hasListeners();

    void addPropertyChangeListener(PropertyChangeListener pcl);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener pcl);

    void removePropertyChangeListener(PropertyChangeListener pcl);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener pcl);

    PropertyChangeSupport _propertyChangeSupport();
}
