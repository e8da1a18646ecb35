/*
 * Example child bean; Main writes its city through the customer's address().city() handle.
 */
package at.ellevik.firstClass.example;

import at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport;

@PropertyChangeSupport
public class Address {
    private String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
