/*
 * Checks the change events that beans with change support fire: which writes count as changes
 * under the configured equality handler, that each changing write reaches global and per-name
 * listeners once, how writes in child beans reach the parent under dotted names, and that lazy
 * setup runs once. Equality hooks are restored in finally.
 */
package at.ellevik.firstClass.runtime;

import at.ellevik.firstClass.runtime.beans.Address;
import at.ellevik.firstClass.runtime.beans.Employee;
import at.ellevik.firstClass.runtime.beans.Person;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PropertyChangeSupportTest {

    private static PropertyChangeListener recorder(List<String> events) {
        // Records each event as name:old->new, with an Address shown by its city, e.g.
        // billing:null->Address(null).
        return event -> events.add(event.getPropertyName() + ":" + describe(event.getOldValue()) + "->" + describe(event.getNewValue()));
    }

    private static String describe(Object value) {
        return value instanceof Address address ? "Address(" + address.getCity() + ")" : String.valueOf(value);
    }

    @Test
    void equalityHandlerDecidesWhatIsAChange() {
        Person person = new Person();
        List<String> events = new ArrayList<>();
        ((PropertySupportInterface) person).addPropertyChangeListener(recorder(events));
        EqualityHandler defaultHandler = FirstClassConfiguration.equalityHandler;
        try {
            // Strings compare case-insensitively, so ADA equals Ada and the second setName fires
            // nothing.
            FirstClassConfiguration.equalityHandler = (oldValue, newValue) ->
                    oldValue instanceof String old && newValue instanceof String now ? old.equalsIgnoreCase(now) : Objects.equals(oldValue, newValue);
            person.setName("Ada");
            person.setName("ADA");
            assertEquals(List.of("name:null->Ada"), events);
            // A handler returning null makes the setter throw IllegalStateException.
            FirstClassConfiguration.equalityHandler = (oldValue, newValue) -> null;
            assertThrows(IllegalStateException.class, () -> person.setName("Bob"));
        } finally {
            FirstClassConfiguration.equalityHandler = defaultHandler;
        }
    }

    @Test
    void listenersGetOneEventPerChangingWrite() {
        Person person = new Person();
        PropertySupportInterface support = (PropertySupportInterface) person;
        List<String> events = new ArrayList<>();
        List<String> ages = new ArrayList<>();
        PropertyChangeListener all = recorder(events);
        PropertyChangeListener age = recorder(ages);
        support.addPropertyChangeListener(all);
        // all is registered both globally and for name, yet the expected list shows each name
        // event once.
        support.addPropertyChangeListener("name", all);
        support.addPropertyChangeListener("age", age);

        // Of the writes below, only the first setName, setAge and copyNameTo fire: the repeated
        // Ada is equal, note is IgnorePropertyChange, and the writes to fields Address inherits
        // from Entity raise nothing on person.
        person.setName("Ada");
        person.setName("Ada");
        person.setAge(3);
        person.setNote("ignored");
        // copyNameTo assigns other.name from a different Person and still yields name:Ada->Eve on
        // the target.
        Person.named("Eve").copyNameTo(person);
        person.nameHome();
        person.getHome().setId("H1");
        assertEquals(List.of("name:null->Ada", "age:0->3", "name:Ada->Eve"), events);
        // nameHome did copy the name even though no event fired.
        assertEquals("Eve", person.getHome().name);
        assertEquals(List.of("age:0->3"), ages);

        // Each registration needs its own removal, the named one for all included; afterwards
        // nothing more is recorded.
        support.removePropertyChangeListener(all);
        support.removePropertyChangeListener("name", all);
        support.removePropertyChangeListener("age", age);
        person.setName("Bob");
        person.setAge(4);
        assertEquals(3, events.size());
        assertEquals(1, ages.size());
    }

    @Test
    void childChangesReachTheParent() {
        Person person = new Person();
        Address first = new Address();
        first.setCity("Vienna");
        person.setAddress(first);
        PropertySupportInterface support = (PropertySupportInterface) person;
        List<String> events = new ArrayList<>();
        List<String> cities = new ArrayList<>();
        support.addPropertyChangeListener(recorder(events));
        support.addPropertyChangeListener("address.city", recorder(cities));

        // Writes in child beans reach the parent's listeners prefixed with the field name, for
        // address and the final home; billing, marked IgnoreParentHandling, reports its own
        // replacement but not its city write.
        first.setStreet("Ring");
        person.getHome().setStreet("Main");
        Address billing = new Address();
        person.setBilling(billing);
        billing.setCity("Graz");
        assertEquals(List.of("address.street:null->Ring", "home.street:null->Main", "billing:null->Address(null)"), events);

        Address second = new Address();
        second.setCity("Linz");
        // Replacing the address reports the city difference to the address.city listener as
        // Vienna->Linz.
        person.setAddress(second);
        assertEquals(List.of("address.city:Vienna->Linz"), cities);
        events.clear();
        // Only the current address is linked: the old one's write is not seen, the new one's is.
        first.setCity("Salzburg");
        second.setCity("Steyr");
        assertEquals(List.of("address.city:Linz->Steyr"), events);
    }

    @Test
    void lazySetupRunsOnceAtTheFirstWrite() {
        // lazyInits stays 0 until a write; two writes give a single propertyChangeLazyInit call.
        Employee employee = new Employee();
        assertEquals(0, employee.getLazyInits());
        employee.setCompany("ACME");
        employee.setName("Ada");
        assertEquals(1, employee.getLazyInits());
    }
}
