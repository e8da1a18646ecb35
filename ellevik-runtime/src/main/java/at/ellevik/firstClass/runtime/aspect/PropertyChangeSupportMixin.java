/*
 * Implements PropertySupportInterface by passing every call to one PropertyChangeSupport of this
 * package per bean, created on first use. Each method reaches it through _propertyChangeSupport,
 * so beans that are never observed or written allocate nothing.
 */
package at.ellevik.firstClass.runtime.aspect;

import at.ellevik.firstClass.runtime.PropertySupportInterface;

import java.beans.PropertyChangeListener;

class PropertyChangeSupportMixin implements PropertySupportInterface {
    /**
     * transient keeps the support out of serialized state; volatile is what lets the
     * double-checked creation below publish a fully built object to other threads.
     */
    private transient volatile PropertyChangeSupport _$_pcs;

    @Override
    public PropertyChangeSupport _propertyChangeSupport() {
        // The unlocked check skips locking once the support exists; the second check inside the
        // lock stops two threads from each creating one and losing listeners added to the other.
        if (_$_pcs == null) {
            synchronized (this) {
                if (_$_pcs == null) {
                    _$_pcs = new PropertyChangeSupport(this);
                }
            }
        }
        return _$_pcs;
    }

    @Override
    public boolean firstSet() {
        // The set-field interceptor asks this before calling lazySetup; asking also creates the
        // support.
        return _propertyChangeSupport().firstSet();
    }

    @Override
    public void lazySetup() {
        _propertyChangeSupport().lazySetup();
    }

    @Override
    public void firePropertyChange(String name, Object oldValue, Object newValue, boolean ignoreParentHandling) {
        _propertyChangeSupport().firePropertyChange(name, oldValue, newValue, ignoreParentHandling);
    }

    @Override
    public boolean hasListeners() {
        return _propertyChangeSupport().hasListeners();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        _propertyChangeSupport().addPropertyChangeListener(pcl);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener pcl) {
        _propertyChangeSupport().addPropertyChangeListener(propertyName, pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        _propertyChangeSupport().removePropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener pcl) {
        _propertyChangeSupport().removePropertyChangeListener(propertyName, pcl);
    }
}
