/*
 * Subclass bean used to test inheritance and lazy setup: its companion extends Person's, and
 * propertyChangeLazyInit counts lazy setup runs.
 */
package at.ellevik.firstClass.runtime.beans;

import at.ellevik.firstClass.runtime.PropertyChangeLazyInit;
import at.ellevik.firstClass.runtime.annotations.FirstClassSupport;
import at.ellevik.firstClass.runtime.annotations.IgnorePropertyChange;
import at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport;

@FirstClassSupport
@PropertyChangeSupport
public class Employee extends Person implements PropertyChangeLazyInit {
    private String company;
    /**
     * The counter's own increment raises no event, but it still has a handle.
     */
    @IgnorePropertyChange
    private int lazyInits;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getLazyInits() {
        return lazyInits;
    }

    @Override
    public void propertyChangeLazyInit() {
        lazyInits++;
    }
}
