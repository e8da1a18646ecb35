/*
 * Example subclass adding discount to Person's properties; Main sets it to show an event.
 */
package at.ellevik.firstClass.example;

import at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport;

@PropertyChangeSupport
public class Customer extends Person {
    private int discount;

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
