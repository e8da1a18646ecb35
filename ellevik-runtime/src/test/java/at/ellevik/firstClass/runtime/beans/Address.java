/*
 * Child bean with change support used inside Person as address, billing and home. Its street, city
 * and country writes fire events; setId writes the id inherited from Entity, which the tests show
 * raises no event on the owning Person.
 */
package at.ellevik.firstClass.runtime.beans;

import at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport;

@PropertyChangeSupport
public class Address extends Entity {
    private String street;
    private String city;
    private Country country;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void setId(String id) {
        this.id = id;
    }
}
