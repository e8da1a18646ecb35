/*
 * Example base bean with change support; Customer inherits name and address, and address links to
 * an Address bean for nested handles such as address().city().
 */
package at.ellevik.firstClass.example;

import at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport;

@PropertyChangeSupport
public class Person {
    private String name;
    private Address address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
