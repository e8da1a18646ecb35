/*
 * Pairs a java.beans listener with one event so delivery can be queued and sorted; getOrder is
 * always 0, and fire calls propertyChange with the stored event.
 */
package at.ellevik.firstClass.runtime;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public record PropertyChangeListenerEvent_PCE(PropertyChangeListener listener, PropertyChangeEvent event)
        implements PropertyChangeListenerEvent {

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public String getPropertyName() {
        return event.getPropertyName();
    }

    @Override
    public void fire() {
        listener.propertyChange(event);
    }
}
