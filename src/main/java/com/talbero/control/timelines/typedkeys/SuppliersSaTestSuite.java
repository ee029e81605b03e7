/*
 * JUnit tests check each Suppliers factory on whether repeated get calls return the same object or
 * fresh ones, and on whether the result still works after being copied with
 * SerializableUtils.copySerializable. Constructor suppliers are tested with matching and
 * mismatched arguments. The failure is expected at get when the arguments don't fit the
 * constructor, and at creation when no constructor can be found.
 */
package com.talbero.control.timelines.typedkeys;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SuppliersSaTestSuite
{

    @Test
    public void testInstanceOf() throws Exception
    {
        Integer i = Integer.valueOf(3);
        Supplier<Integer> supplier = Suppliers.ofInstance(i);
        assertSame(i, supplier.get());
        assertSame(i, supplier.get());
        // it's okay in this case, because the instance itself is a serializable
        supplier = SerializableUtils.copySerializable(supplier);
        assertEquals(i, supplier.get());
        // The copy holds its own deserialized Integer, equal to the original but a distinct
        // object, yet it still returns that one object on every call.
        assertNotSame(i, supplier.get());
        assertSame(supplier.get(), supplier.get());
    }

    @Test
    public void testNewInstanceClass() throws Exception
    {
        Class<AtomicInteger> clazz = AtomicInteger.class;
        Supplier<AtomicInteger> supplier = Suppliers.newInstance(clazz);
        assertTrue(supplier.get() instanceof AtomicInteger);
        // Each get runs the no-argument constructor, so two calls give different objects.
        assertNotSame(supplier.get(), supplier.get());
        supplier = SerializableUtils.copySerializable(supplier);
        assertTrue(supplier.get() instanceof AtomicInteger);
        assertNotSame(supplier.get(), supplier.get());
    }

    @Test
    public void testConstructorNoArgs() throws Exception
    {
        Class<AtomicInteger> clazz = AtomicInteger.class;
        Supplier<AtomicInteger> supplier = Suppliers.fromConstructor(clazz.getConstructor());
        assertTrue(supplier.get() instanceof AtomicInteger);
        assertNotSame(supplier.get(), supplier.get());
        // The copy's constructor field is transient, so this get exercises the lookup that
        // restores it from the stored class and parameter types.
        supplier = SerializableUtils.copySerializable(supplier);
        assertTrue(supplier.get() instanceof AtomicInteger);
        assertNotSame(supplier.get(), supplier.get());
    }

    @Test
    public void testConstructorArgs() throws Exception
    {
        Constructor<Integer> constructor = Integer.class.getConstructor(int.class);
        Supplier<Integer> supplier = Suppliers.fromConstructor(constructor, 4);
        assertEquals(4, supplier.get().intValue());
        // Each get invokes the Integer(int) constructor with 4, producing a new Integer every
        // time, equal in value but not the same object.
        assertNotSame(supplier.get(), supplier.get());
        // the objects are equal but not the same
        assertEquals(supplier.get(), supplier.get());
        supplier = SerializableUtils.copySerializable(supplier);
        assertEquals(4, supplier.get().intValue());
        assertNotSame(supplier.get(), supplier.get());
        // the objects are equal but not the same
        assertEquals(supplier.get(), supplier.get());
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorBadArgs() throws Exception
    {
        Constructor<Integer> constructor = Integer.class.getConstructor(int.class);
        // The float is boxed as a Float, which reflection cannot pass to an int parameter, so
        // creation succeeds and the IllegalArgumentException comes from get.
        Supplier<Integer> supplier = Suppliers.fromConstructor(constructor, 3.4f);
        supplier.get();
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorIncorrectNumberOfArgs() throws Exception
    {
        Constructor<Integer> constructor = Integer.class.getConstructor(int.class);
        // Two arguments for a one-parameter constructor are also accepted at creation and rejected
        // only when get invokes it.
        Supplier<Integer> supplier = Suppliers.fromConstructor(constructor, 0, "what");
        supplier.get();
    }

    @Test
    public void testSupplierFunction() throws Exception
    {
        Supplier<Integer> supplier = Suppliers.ofInstance(4);
        Function<Supplier<Integer>, Integer> f = Suppliers.supplierFunction();
        assertEquals(4, f.apply(supplier).intValue());
        // The function just calls get, and ofInstance returns the same boxed 4 each time, so both
        // results are the same object.
        assertSame(f.apply(supplier), f.apply(supplier));
        f = SerializableUtils.copySerializable(f);
        assertEquals(4, f.apply(supplier).intValue());
        assertSame(f.apply(supplier), f.apply(supplier));
    }

    @Test
    public void testCompose() throws Exception
    {
        AtomicInteger counter = new AtomicInteger();
        Supplier<Integer> supplier = counter::getAndIncrement;
        Function<Integer, String> f = Object::toString;
        Supplier<String> composed = Suppliers.compose(f, supplier);
        // The counter yields 0 then 1, and toString turns them into "0" then "1", showing that the
        // inner supplier runs on every get.
        assertEquals("0", composed.get());
        assertEquals("1", composed.get());
        // The intersection cast makes the composed supplier Serializable even though the method
        // reference it wraps is not.
        assertTrue(composed instanceof Serializable);
    }

    @Test
    public void testFindConstructor()
    {
        // The String argument's class is String, so the String(String) constructor is chosen, and
        // each get creates a new String with the same text.
        Supplier<String> supplier = Suppliers.fromConstructor(String.class, "copyThis");
        assertEquals("copyThis", supplier.get());
        assertNotSame(supplier.get(), supplier.get());
        assertTrue(supplier instanceof Serializable);
    }

    @Test
    public void testFindConstructorInferTypes()
    {
        // ArrayList has no constructor taking LinkedList, so the lookup picks the one taking a
        // Collection; copying an empty list gives an empty list.
        Supplier<ArrayList> supplier = Suppliers.fromConstructor(ArrayList.class, Lists.newLinkedList());
        assertEquals(Collections.emptyList(), supplier.get());
        assertNotSame(supplier.get(), supplier.get());
    }

    @Test
    public void testFindConstructorNoArguments()
    {
        // No arguments give an empty type array, which selects the no-argument constructor.
        Supplier<AtomicBoolean> supplier = Suppliers.fromConstructor(AtomicBoolean.class);
        // does not verify that the values are correct: the supplier declares atomic boolean, so it must be one
        assertNotSame(supplier.get(), supplier.get());
    }

    @Test(expected = IllegalArgumentException.class)
    public void testFindConstructorInvalidTypes()
    {
        // String has no constructor that accepts an Integer, so the lookup returns null and the
        // exception is thrown at creation.
        Suppliers.fromConstructor(String.class, Integer.valueOf(3));
    }

    @Test
    public void testSupplierWithConsumer()
    {
        Supplier<AtomicInteger> mySupplier = Suppliers.ofInstance(new AtomicInteger());
        Consumer<AtomicInteger> myConsumer = AtomicInteger::incrementAndGet;
        Supplier<AtomicInteger> combined = Suppliers.withConsumer(mySupplier, myConsumer);
        // The same AtomicInteger comes back each time, and the consumer increments it first, so
        // the caller sees 1, then 2.
        assertEquals(1L, combined.get().get());
        assertEquals(2L, combined.get().get());
        assertTrue(combined instanceof Serializable);
    }
}
