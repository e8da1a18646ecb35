/*
 * Singleton comparator that orders queued listener events by getOrder, lowest first.
 */
package at.ellevik.firstClass.runtime;

import java.util.Comparator;

public enum PropertyChangeListenerEventComparator implements Comparator<PropertyChangeListenerEvent> {
    INSTANCE;

    @Override
    public int compare(PropertyChangeListenerEvent first, PropertyChangeListenerEvent second) {
        return Integer.compare(first.getOrder(), second.getOrder());
    }
}
