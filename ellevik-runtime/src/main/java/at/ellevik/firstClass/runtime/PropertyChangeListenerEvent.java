/*
 * Event exposing an order, a property name and a fire action.
 */
package at.ellevik.firstClass.runtime;

public interface PropertyChangeListenerEvent {

    int getOrder();
    String getPropertyName();
    void fire();
}
