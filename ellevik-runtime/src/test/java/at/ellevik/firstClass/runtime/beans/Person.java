/*
 * Main test bean, with fields that each cover a case: a primitive with a clamping setter, a field
 * without accessors, nested Address beans with and without parent handling, a final child, a field
 * ignored for events and one left out of the companion.
 */
package at.ellevik.firstClass.runtime.beans;

import at.ellevik.firstClass.runtime.annotations.FirstClassSupport;
import at.ellevik.firstClass.runtime.annotations.IgnoreParentHandling;
import at.ellevik.firstClass.runtime.annotations.IgnorePropertyChange;
import at.ellevik.firstClass.runtime.annotations.NonFirstClassProperty;
import at.ellevik.firstClass.runtime.annotations.PropertyChangeSupport;

import java.util.List;

@PropertyChangeSupport
public class Person {
    /**
     * Static, so no handle is written for it.
     */
    static int instances;

    private String name;
    private int age;
    private boolean active;
    private List<String> tags;
    private Address address;
    @IgnoreParentHandling
    private Address billing;
    /**
     * Final and set in the constructor, yet writes inside it still reach Person's listeners as
     * home.*.
     */
    private final Address home;
    @IgnorePropertyChange
    private String note;
    private String nickname;
    @NonFirstClassProperty
    private String internal;

    public Person() {
        this.home = new Address();
    }

    public static Person named(String name) {
        Person person = new Person();
        person.name = name;
        return person;
    }

    /**
     * Writes another instance's field directly; the tests expect that write to fire on other.
     */
    public void copyNameTo(Person other) {
        other.name = name;
    }

    public void nameHome() {
        // Writes the name field that Address inherits from Entity.
        home.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        // Negative ages are stored as 0, e.g. -5 becomes 0; a direct handle write skips this
        // clamp.
        this.age = Math.max(0, age);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Address getBilling() {
        return billing;
    }

    public void setBilling(Address billing) {
        this.billing = billing;
    }

    public Address getHome() {
        return home;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Carries FirstClassSupport, yet the tests expect no Person$Tag$fc companion.
     */
    @FirstClassSupport
    public static class Tag {
        private String label;
    }
}
