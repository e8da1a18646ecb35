/*
 * Keeps property change listeners for one source bean and fires java.beans PropertyChangeEvents
 * for it. When a value that itself has property change support is assigned, the value's support
 * records this instance as a parent under the field name, and the same is done recursively for
 * that value's first-class properties, so a change deep inside propagates upward with dotted names
 * such as "address.street". Listeners registered on a dotted path are served by reading that
 * sub-property from the old and new values. Matching events from the whole parent graph are
 * collected into one set, sorted by PropertyChangeListenerEventComparator and only then fired.
 */
package at.ellevik.firstClass.runtime.aspect;

import at.ellevik.firstClass.runtime.FcProperty;
import at.ellevik.firstClass.runtime.FcUtils;
import at.ellevik.firstClass.runtime.FirstClass;
import at.ellevik.firstClass.runtime.FirstClassConfiguration;
import at.ellevik.firstClass.runtime.PropertyChangeLazyInit;
import at.ellevik.firstClass.runtime.PropertyChangeListenerEvent;
import at.ellevik.firstClass.runtime.PropertyChangeListenerEventComparator;
import at.ellevik.firstClass.runtime.PropertyChangeListenerEvent_PCE;
import at.ellevik.firstClass.runtime.PropertySupportInterface;
import at.ellevik.firstClass.runtime.annotations.IgnoreParentHandling;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PropertyChangeSupport implements PropertySupportInterface {
    /**
     * Listener-map key for listeners registered without a property name; listeners under this key
     * match every event.
     */
    private static final String ALL_PROPERTIES = "";
    private final PropertySupportInterface source;
    /**
     * Maps each parent's support to the field name under which this object is held there; it stays
     * null until a parent is linked, and its weak keys let an otherwise unreachable parent drop
     * out.
     */
    private volatile Map<PropertyChangeSupport/*parent*/, String/*child fieldname*/> _$_parents;
    /**
     * One-shot flag flipped by firstSet so lazy setup runs at most once per instance.
     */
    private boolean _$_firstSetInited;
    /**
     * Set by each add method and cleared only when the listener map becomes empty again.
     */
    private boolean _$_hasListener;
    /**
     * Property name to listener queue; null means no listeners have been registered since the last
     * cleanup.
     */
    private Map<String, Collection<PropertyChangeListener>> listeners;

    public PropertyChangeSupport(final PropertySupportInterface sourceBean) {
        this.source = sourceBean;
    }

    @Override
    public boolean firstSet() {
        if (!_$_firstSetInited) {
            _$_firstSetInited = true;
            return true;
        }
        return false;
    }

    /**
     * Doesn't do anything if the source bean doesn't implement PropertyChangeLazyInit
     */
    @Override
    public void lazySetup() {
        // Parents are set up before this bean, each only on its first firstSet call, so repeated
        // or cyclic walks stop once an instance has already been initialised.
        if (source instanceof PropertyChangeLazyInit lazyInit) {
            if (_$_parents != null) {
                _$_parents.keySet().forEach(parent -> {
                    if (parent.firstSet()) {
                        //call recursively for all firstSet parents
                        parent.lazySetup();
                    }
                });
            }
            lazyInit.propertyChangeLazyInit();
        }
    }

    private void firePropertyChange(final boolean ignoreParentHandling, final PropertyChangeEvent event) {
        final Object oldValue = event.getOldValue();
        final Object newValue = event.getNewValue();
        // Equal old and new values, as judged by the configured equality handler, produce no event
        // and no parent linking.
        if (!checkEquals(oldValue, newValue)) {
            if (!ignoreParentHandling && newValue instanceof PropertySupportInterface newChild) {
                // The new child gets this support as a parent under the event's property name
                // unless the setter asked to skip parent handling.
                setupParent(null, this, event.getPropertyName(), newChild);
            }
            // The result is null when no listener on this object or any ancestor matched.
            final Set<PropertyChangeListenerEvent> collectedEvents = _propagateChange(null, null, event);
            if (collectedEvents != null) {
                // Copying into a list and sorting makes the firing order follow the comparator
                // instead of hash-set iteration order.
                final List<PropertyChangeListenerEvent> sortedEvents = new ArrayList<>(collectedEvents);
                sortedEvents.sort(PropertyChangeListenerEventComparator.INSTANCE);
                sortedEvents.forEach(PropertyChangeListenerEvent::fire);
            }
            // After firing, the old value is unlinked from this parent so its later changes no
            // longer propagate here.
            if (oldValue instanceof PropertySupportInterface propertySupportInterface) {
                if (propertySupportInterface._propertyChangeSupport()._$_parents != null) {
                    propertySupportInterface._propertyChangeSupport()._$_parents.remove(this);
                }
            }
        }
    }

    /**
     * Example: assigning addr to person.address puts person's support into addr's parents as
     * "address"; if addr has a readable City property city, city's parents get addr's support as
     * "city", so a later change of city.name reaches person as "address.city.name". seenChildren
     * is an identity set that stops cycles and shared children from being walked twice.
     */
    private void setupParent(Set<Object> seenChildren, final PropertyChangeSupport pcsParent, final String propertyName, final PropertySupportInterface newValue) {
        final PropertyChangeSupport pcs = newValue._propertyChangeSupport();
        pcs._prepareParents();
        if (pcsParent != null && propertyName != null) {
            pcs._$_parents.put(pcsParent, propertyName);
        }
        final FirstClass<?> fc = FcUtils.getFirstClass(newValue.getClass());
        // Without first-class metadata for the value's class only the direct parent link is
        // recorded.
        if (fc == null) {
            return;
        }
        final Collection<FcProperty<Object>> fcProperties = fc.getProperties();
        for (final FcProperty<?> field : fcProperties) {
            // Only readable properties whose declared type supports property change and that are
            // not marked IgnoreParentHandling are linked as children.
            if (PropertySupportInterface.class.isAssignableFrom(field.getType()) && field.isReadable(newValue, true) &&
                    null == field.getAnnotation(IgnoreParentHandling.class)) {
                final Object fieldValue = field.get(newValue, true);
                if (fieldValue == null) {
                    continue;
                }
                if (seenChildren == null) {
                    seenChildren = Collections.newSetFromMap(new IdentityHashMap<>());
                }
                if (seenChildren.contains(fieldValue)) {
                    continue;
                }
                seenChildren.add(fieldValue);
                setupParent(seenChildren, pcs, field.getName() , (PropertySupportInterface) fieldValue);
            }
        }
    }

    /**
     * Double-checked creation on a volatile field; the Caffeine map with weak keys compares keys
     * by identity, so distinct parent supports never collapse into one entry.
     */
    private void _prepareParents() {
        //lazily create parents
        if (_$_parents == null) {
            synchronized (this) {
                if (_$_parents == null) {
                    _$_parents = Caffeine.newBuilder().weakKeys().<PropertyChangeSupport, String>build().asMap();
                }
            }
        }
    }

    @Override
    public void firePropertyChange(final String name, final Object oldValue, final Object newValue, boolean ignoreParentHandling) {
        // The event's source is always the bean this support was built for.
        firePropertyChange(ignoreParentHandling, new PropertyChangeEvent(source, name, oldValue, newValue));
    }

    private Set<PropertyChangeListenerEvent> _firePropertyChange(final Set<PropertyChangeListenerEvent> events, final PropertyChangeEvent event) {
        // The field is read once into a local, so a concurrent cleanup that nulls it cannot affect
        // this call.
        final Map<String, Collection<PropertyChangeListener>> listeners = this.listeners;
        if (listeners != null && !listeners.isEmpty()) {
            return _firePropertyChange(events, event, listeners.entrySet());
        }
        return events;
    }

    /**
     * Example: an event "address" from A1 to A2 with a listener key "address.street" reads street
     * from A1 and A2; if they differ, a derived "address.street" event is run through all listener
     * keys again, reaching every listener of that key and any deeper dotted keys. Exact and
     * ALL_PROPERTIES keys instead queue an event for each listener in the queue.
     */
    private Set<PropertyChangeListenerEvent> _firePropertyChange(Set<PropertyChangeListenerEvent> events, final PropertyChangeEvent event, final Set<Map.Entry<String, Collection<PropertyChangeListener>>> listenerEntries) {
        final String propertyNameRoot = event.getPropertyName() + ".";
        for (final Map.Entry<String, Collection<PropertyChangeListener>> listenerEntry : listenerEntries) {
            final String listenerPropertyName = listenerEntry.getKey();
            final Collection<PropertyChangeListener> listeners = listenerEntry.getValue();
            for (final PropertyChangeListener listener : listeners) {
                if (Objects.equals(listenerPropertyName, ALL_PROPERTIES) || listenerPropertyName.equals(event.getPropertyName())) {
                    events = addEvent(events, new PropertyChangeListenerEvent_PCE(listener, event));
                } else if (listenerPropertyName.startsWith(propertyNameRoot)) {
                    if (event.getOldValue() == null && event.getNewValue() == null) {
                        // When both values are null no sub-property can be read, so this listener
                        // key is skipped entirely.
                        break;
                    }
                    final String propertyName = listenerPropertyName.substring(event.getPropertyName().length() + 1);
                    final Object oldBaseValue = event.getOldValue();
                    final Object newBaseValue = event.getNewValue();
                    Object oldPropValue = null;
                    Object newPropValue = null;
                    if (oldBaseValue != null) {
                        // A value whose class has no matching property leaves its side at null, so
                        // a property present only on one side compares against null.
                        final FirstClass<?> fc = FcUtils.getFirstClass(oldBaseValue.getClass());
                        final FcProperty<?> property = FcUtils.findProperty(fc, propertyName);
                        if (property != null) {
                            oldPropValue = property.get(oldBaseValue);
                        }
                    }
                    if (newBaseValue != null) {
                        final FirstClass<?> fc = FcUtils.getFirstClass(newBaseValue.getClass());
                        final FcProperty<?> property = FcUtils.findProperty(fc, propertyName);
                        if (property != null) {
                            newPropValue = property.get(newBaseValue);
                        }
                    }
                    if (!checkEquals(oldPropValue, newPropValue)) {
                        events = _firePropertyChange(events, new PropertyChangeEvent(source, listenerPropertyName, oldPropValue, newPropValue));
                    }
                    // One derived event already covers every listener of this key, so the rest of
                    // the queue is not walked.
                    break;
                }
            }
        }
        return events;
    }

    /**
     * Creates the set on first use; duplicates are dropped according to
     * PropertyChangeListenerEvent's equals and hashCode.
     */
    private Set<PropertyChangeListenerEvent> addEvent(Set<PropertyChangeListenerEvent> events, final PropertyChangeListenerEvent propertyChangeListenerEvent) {
        if (events == null) {
            events = new HashSet<>();
        }
        events.add(propertyChangeListenerEvent);
        return events;
    }

    /**
     * Matches local listeners, then renames the event for each parent by prefixing the field name
     * and recurses; for example, "street" on addr becomes "address.street" on person while keeping
     * addr's bean as source and the original old and new values.
     */
    private Set<PropertyChangeListenerEvent> _propagateChange(Set<PropertyChangeListenerEvent> events, Set<PropertyChangeSupport> seenObjects, final PropertyChangeEvent event) {
        events = _firePropertyChange(events, event);
        if (_$_parents != null) {
            for (final Map.Entry<PropertyChangeSupport, String> parents : _$_parents.entrySet()) {
                // A support registered as its own parent is skipped.
                if (parents.getKey() == this) {
                    continue;
                }
                if (seenObjects == null) {
                    seenObjects = Collections.newSetFromMap(new IdentityHashMap<>());
                }
                // The identity set is shared across the whole walk, so each ancestor is visited at
                // most once per change even when several paths lead to it.
                if (seenObjects.contains(parents.getKey())) {
                    continue;
                }
                seenObjects.add(parents.getKey());
                final String propertyName = parents.getValue() + "." + event.getPropertyName();
                events = parents.getKey()._propagateChange(
                        events,
                        seenObjects, new PropertyChangeEvent(event.getSource(), propertyName, event.getOldValue(), event.getNewValue())
                );
            }
        }
        return events;
    }

    /**
     * A null answer from the equality handler is not read as a boolean but raises
     * IllegalStateException naming both values.
     */
    private boolean checkEquals(final Object oldValue, final Object newValue) {
        final Boolean ret = FirstClassConfiguration.equalityHandler.equals(oldValue, newValue);
        if (ret == null) {
            throw new IllegalStateException("equality check failed. no result. Old value=" + oldValue + " New value=" + newValue);
        }
        return ret;
    }

    @Override
    public boolean hasListeners() {
        // A bean linked to a parent counts as observed even with no own listeners, since its
        // changes must still propagate upward.
        return _$_hasListener || _$_parents != null;
    }

    @Override
    public synchronized void addPropertyChangeListener(final PropertyChangeListener pcl) {
        _$_hasListener = true;
        if (listeners == null) {
            listeners = new ConcurrentHashMap<>();
        }
        final Collection<PropertyChangeListener> listenerQueue = listeners.computeIfAbsent(ALL_PROPERTIES, s -> new ConcurrentLinkedQueue<>());
        listenerQueue.add(pcl);
    }

    @Override
    public synchronized void addPropertyChangeListener(final String propertyName, final PropertyChangeListener pcl) {
        _$_hasListener = true;
        if (listeners == null) {
            listeners = new ConcurrentHashMap<>();
        }
        final Collection<PropertyChangeListener> listenerQueue = listeners.computeIfAbsent(propertyName, s -> new ConcurrentLinkedQueue<>());
        listenerQueue.add(pcl);
    }

    @Override
    public synchronized void removePropertyChangeListener(final PropertyChangeListener pcl) {
        final Collection<PropertyChangeListener> listenerQueue = listeners == null ? null : listeners.get(ALL_PROPERTIES);
        if (listenerQueue != null) {
            listenerQueue.remove(pcl);
            if (listenerQueue.isEmpty()) {
                listeners.remove(ALL_PROPERTIES);
            }
        }
        cleanupListenersIfEmpty();
    }

    @Override
    public synchronized void removePropertyChangeListener(final String propertyName, final PropertyChangeListener pcl) {
        final Collection<PropertyChangeListener> listenerQueue = listeners == null ? null : listeners.get(propertyName);
        if (listenerQueue != null) {
            listenerQueue.remove(pcl);
            if (listenerQueue.isEmpty()) {
                listeners.remove(propertyName);
            }
        }
        cleanupListenersIfEmpty();
    }

    /**
     * Returning to a null map also clears the listener flag, so hasListeners then depends only on
     * parent links.
     */
    private void cleanupListenersIfEmpty() {
        if (listeners != null && listeners.isEmpty()) {
            listeners = null;
            _$_hasListener = false;
        }
    }

    @Override
    public PropertyChangeSupport _propertyChangeSupport() {
        return this;
    }
}
