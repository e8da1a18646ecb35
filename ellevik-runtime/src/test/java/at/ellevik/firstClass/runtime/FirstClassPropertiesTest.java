/*
 * Checks the generated $fc companion interfaces: which handles the annotation processor writes and
 * with which types, how handles read and write through accessors, fields and nested chains, how
 * properties are listed and looked up, and that handles call the configured getter and setter. One
 * test also runs the processor over in-memory sources into a temporary directory. Tests that
 * replace FirstClassConfiguration hooks put the defaults back in finally, because the hooks are
 * static.
 */
package at.ellevik.firstClass.runtime;

import at.ellevik.firstClass.runtime.annotations.IgnoreParentHandling;
import at.ellevik.firstClass.runtime.beans.Address;
import at.ellevik.firstClass.runtime.beans.Address$fc;
import at.ellevik.firstClass.runtime.beans.Country;
import at.ellevik.firstClass.runtime.beans.Country$fc;
import at.ellevik.firstClass.runtime.beans.Employee$fc;
import at.ellevik.firstClass.runtime.beans.Person;
import at.ellevik.firstClass.runtime.beans.Person$fc;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FirstClassPropertiesTest {

    /**
     * Nested handles give dotted names such as address.city, which lets whole lists be compared.
     */
    private static List<String> names(Collection<FcProperty<Object>> properties) {
        return properties.stream().map(FcProperty::getName).toList();
    }

    @Test
    void processorWritesOneHandlePerInstanceField() throws Exception {
        // Instance fields in declaration order: static instances and the NonFirstClassProperty
        // field internal are left out, while final home is kept.
        assertEquals(List.of("name", "age", "active", "tags", "address", "billing", "home", "note", "nickname"),
                Person$fc.declaredPropertyNames);
        // The primitive int field age is exposed as FcProperty<Integer>, its boxed type.
        assertEquals(FcProperty.class.getName() + "<java.lang.Integer>",
                Person$fc.class.getMethod("age").getGenericReturnType().getTypeName());
        // A field whose type has its own companion returns that companion, so
        // address().country().code() chains type-check.
        assertEquals(Address$fc.class, Person$fc.class.getMethod("address").getReturnType());
        assertEquals(Country$fc.class, Address$fc.class.getMethod("country").getReturnType());
        assertThrows(NoSuchMethodException.class, () -> Person$fc.class.getMethod("instances"));
        assertThrows(NoSuchMethodException.class, () -> Person$fc.class.getMethod("internal"));
        // Tag carries FirstClassSupport, yet no Person$Tag$fc class exists.
        assertThrows(ClassNotFoundException.class, () -> Class.forName(Person.Tag.class.getName() + "$fc"));
        // Employee$fc extends Person$fc, while Country, whose superclass has no companion, extends
        // FirstClass directly.
        assertEquals(Person$fc.class, Employee$fc.class.getInterfaces()[0]);
        assertEquals(FirstClass.class, Country$fc.class.getInterfaces()[0]);
    }

    private static JavaFileObject source(String className, String code) {
        return new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
    }

    @Test
    void olderProcessorWritesOneStructureForABeanWithBothAnnotations(@TempDir Path generated) throws Exception {
        // Bare declarations of the annotations and types the processor looks for in package
        // at.ellevik.firstClass, enough for demo.Bean to be processed with nothing else on the
        // class path.
        List<JavaFileObject> sources = List.of(
                source("at.ellevik.firstClass.FirstClassSupport", "package at.ellevik.firstClass; public @interface FirstClassSupport {}"),
                source("at.ellevik.firstClass.PropertyChangeSupport", "package at.ellevik.firstClass; public @interface PropertyChangeSupport {}"),
                source("at.ellevik.firstClass.FirstClass", "package at.ellevik.firstClass; public interface FirstClass<T> {}"),
                source("at.ellevik.firstClass.FcProperty", "package at.ellevik.firstClass; public interface FcProperty<T> {}"),
                source("at.ellevik.firstClass.FirstClassFactory", "package at.ellevik.firstClass; public class FirstClassFactory { public static <T> T proxy(Class<T> type) { return null; } }"),
                source("demo.Bean", "package demo; @at.ellevik.firstClass.FirstClassSupport @at.ellevik.firstClass.PropertyChangeSupport public class Bean { private int size; }"));
        // -proc:only runs annotation processing without compiling classes, and -s sends generated
        // sources to the temporary directory.
        JavaCompiler.CompilationTask task = ToolProvider.getSystemJavaCompiler().getTask(null, null, null,
                List.of("-proc:only", "-s", generated.toString()), null, sources);
        task.setProcessors(List.of(new at.ellevik.FirstClassPropertyStructureProcessor()));
        assertTrue(task.call());
        // Although Bean carries both annotations, one Bean$fc.java is written, with the int field
        // declared as FcProperty<Integer> size().
        assertTrue(Files.readString(generated.resolve("demo/Bean$fc.java")).contains("FcProperty<Integer> size();"));
    }

    @Test
    void handlesReadAndWriteBeansThroughAccessorsFieldsAndNestedChains() {
        Person person = new Person();
        // The non-direct write goes through setAge, which clamps -5 to 0; the direct write that
        // follows stores -5 in the field untouched.
        Person$fc.p.age().set(person, -5, false);
        assertEquals(0, Person$fc.p.age().get(person));
        Person$fc.p.age().set(person, -5, true);
        assertEquals(-5, person.getAge());
        Person$fc.p.active().set(person, true, false);
        assertTrue(Person$fc.p.active().get(person));
        // Person declares no accessors for nickname, yet the non-direct set and get still
        // round-trip the value.
        Person$fc.p.nickname().set(person, "Ada", false);
        assertEquals("Ada", Person$fc.p.nickname().get(person));

        // A chain through a null address reads as null, and a write through it is dropped without
        // creating an Address.
        assertNull(Person$fc.p.address().city().get(person));
        Person$fc.p.address().city().set(person, "Vienna", false);
        assertNull(person.getAddress());
        person.setAddress(new Address());
        Person$fc.p.address().city().set(person, "Vienna", false);
        assertEquals("Vienna", person.getAddress().getCity());
        // Each level is filled before the next: country is set, then code is written through it.
        Person$fc.p.address().country().set(person, new Country(), false);
        Person$fc.p.address().country().code().set(person, "AT", false);
        assertEquals("AT", Person$fc.p.address().country().code().get(person));
        // Nested handles report the full dotted path as their name.
        assertEquals("address.country.code", Person$fc.p.address().country().code().getName());
    }

    @Test
    void introspectionListsAndFindsProperties() {
        // Person's properties come first, then Employee's own; lazyInits is marked
        // IgnorePropertyChange and still has a handle.
        assertEquals(List.of("name", "age", "active", "tags", "address", "billing", "home", "note", "nickname",
                "company", "lazyInits"), names(Employee$fc.p.getProperties()));
        assertNull(Person$fc.p.findProperty("unknown"));

        // findProperty is generic in its result, so the caller picks FcProperty<Integer>, while
        // getType still reports primitive int.
        FcProperty<Integer> age = Person$fc.p.findProperty("age");
        assertEquals(int.class, age.getType());
        assertEquals(Person.class, age.getDeclaringClass());
        // For nickname, which has no accessors, the object-free isReadable says true, the
        // non-direct per-object read check says false and the direct write check says true.
        assertTrue(Person$fc.p.nickname().isReadable());
        assertFalse(Person$fc.p.nickname().isReadable(new Person(), false));
        assertTrue(Person$fc.p.nickname().isWriteable(new Person(), true));
        // billing is marked IgnoreParentHandling and address is not, and getAnnotation reports
        // exactly that.
        assertNotNull(Person$fc.p.billing().getAnnotation(IgnoreParentHandling.class));
        assertNull(Person$fc.p.address().getAnnotation(IgnoreParentHandling.class));

        // The nested companion's properties carry the address prefix; asking for a plain property
        // such as name throws IllegalArgumentException.
        FirstClass<Address> address = Person$fc.p.findFirstClass("address");
        assertEquals(Address.class, address.getType());
        assertEquals(List.of("address.street", "address.city", "address.country"), names(address.getProperties()));
        assertThrows(IllegalArgumentException.class, () -> Person$fc.p.findFirstClass("name"));

        // A plain segment followed by more, an unknown segment or a null start all give null
        // instead of throwing.
        assertEquals("address.country.code", FcUtils.findProperty(Person$fc.p, "address.country.code").getName());
        assertEquals(String.class, FcUtils.findProperty(Person$fc.p, "address.country.code").getType());
        assertNull(FcUtils.findProperty(Person$fc.p, "name.first"));
        assertNull(FcUtils.findProperty(Person$fc.p, "address.unknown"));
        assertNull(FcUtils.findProperty(null, "name"));
    }

    @Test
    void assignedGetterAndSetterAreTheOnesHandlesCall() {
        // Saved so finally can restore them; the recording wrappers below also delegate to them.
        PropertyGetter defaultGetter = FirstClassConfiguration.propertyGetter;
        PropertySetter defaultSetter = FirstClassConfiguration.propertySetter;
        List<String> calls = new ArrayList<>();
        FirstClassConfiguration.propertyGetter = new PropertyGetter() {
            @Override
            public <T> T getField(FcProperty<T> property, Field field, Object source) throws IllegalAccessException {
                calls.add("getField " + property.getName());
                return defaultGetter.getField(property, field, source);
            }

            @Override
            public <T> T getFieldMethod(FcProperty<T> property, Method method, Object source) throws IllegalAccessException, InvocationTargetException {
                calls.add("getFieldMethod " + method.getName());
                return defaultGetter.getFieldMethod(property, method, source);
            }
        };
        FirstClassConfiguration.propertySetter = new PropertySetter() {
            @Override
            public <T> void setField(FcProperty<T> property, Field field, Object obj, T value) throws IllegalAccessException {
                calls.add("setField " + property.getName());
                defaultSetter.setField(property, field, obj, value);
            }

            @Override
            public <T> void setFieldMethod(FcProperty<T> property, Method method, Object obj, T value) throws IllegalAccessException, InvocationTargetException {
                calls.add("setFieldMethod " + method.getName());
                defaultSetter.setFieldMethod(property, method, obj, value);
            }
        };
        try {
            Person person = new Person();
            Person$fc.p.name().set(person, "Ada", false);
            assertEquals("Ada", Person$fc.p.name().get(person));
            Person$fc.p.name().set(person, "Bob", true);
            assertEquals("Bob", Person$fc.p.name().get(person, true));
            // Non-direct access used the accessor methods setName and getName, and direct access
            // used the field hooks, in exactly this order.
            assertEquals(List.of("setFieldMethod setName", "getFieldMethod getName", "setField name", "getField name"), calls);
        } finally {
            FirstClassConfiguration.propertyGetter = defaultGetter;
            FirstClassConfiguration.propertySetter = defaultSetter;
        }
    }
}
