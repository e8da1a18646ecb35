/*
 * Demo run: prints each Customer property with its type, then adds a printing listener and changes
 * values through handles and a setter.
 */
package at.ellevik.firstClass.example;

import at.ellevik.firstClass.runtime.FcProperty;
import at.ellevik.firstClass.runtime.PropertySupportInterface;

public class Main {

    public static void main(String[] args) {
        System.out.println("Properties of Customer:");
        // Properties inherited from Person are listed along with discount.
        for (FcProperty<Object> property : Customer$fc.p.getProperties()) {
            System.out.println("  " + property.getName() + " : " + property.getType().getSimpleName());
        }

        Customer customer = new Customer();
        // The address is set before the listener exists, so that write prints nothing, and before
        // the city write, which would be dropped through a null address.
        customer.setAddress(new Address());
        ((PropertySupportInterface) customer).addPropertyChangeListener(event -> System.out.println(
                "event " + event.getPropertyName() + ": " + event.getOldValue() + " -> " + event.getNewValue()));

        // Non-direct handle writes go through setName, whose change the listener prints.
        Customer$fc.p.name().set(customer, "Ada", false);
        System.out.println("name = " + Customer$fc.p.name().get(customer));
        Customer$fc.p.address().city().set(customer, "Vienna", false);
        System.out.println("address.city = " + Customer$fc.p.address().city().get(customer));
        customer.setDiscount(10);
    }
}
