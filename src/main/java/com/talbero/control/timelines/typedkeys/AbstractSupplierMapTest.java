/*
 * Defines the contract tests that every SupplierMap implementation runs, on top of the inherited
 * TypedMap tests. Each test gets a fresh, empty map from createMap and calls putSupplier,
 * putSupplierIfAbsent, getSupplier, asSupplierMap and putAllSuppliers on it. The tests check null
 * rejection, replace versus keep-if-present behaviour, and that the view returned by asSupplierMap
 * is live in both directions. Some tests use an EasyMock Supplier with no recorded calls to prove
 * that storing or looking up a supplier never reads its value.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each implementation of {@link SupplierMap} in this package should have a test class that extends this class.
 *
 * The extended class should implement the {@link #createMap()} method, which every test uses to get fresh maps. The
 * {@link Supplier} instances {@link #SUPPLIER_ONE} and {@link #SUPPLIER_A} always return the same value and may be shared
 * between tests and maps.
 */
public abstract class AbstractSupplierMapTest extends AbstractTypedMapTest {

  /**
   * Shared across tests; testGetSupplier and testAsSupplierMapSeesChangesInOriginalMap compare
   * this exact instance with assertSame, so a map must store the supplier object itself.
   */
  public static final Supplier<Integer> SUPPLIER_ONE = Suppliers.ofInstance(1);
  public static final Supplier<String>  SUPPLIER_A   = Suppliers.ofInstance("A");

  /**
   * The return type is narrowed to SupplierMap so the inherited TypedMap tests also run against
   * supplier maps built by the same factory.
   */
  @Override
  protected abstract SupplierMap createMap();

  @Test( expected = NullPointerException.class )
  public void testPutSupplierNullKey() {
    SupplierMap map = createMap();
    map.putSupplier(null, SUPPLIER_ONE);
  }

  @Test( expected = NullPointerException.class )
  public void testPutSupplierNullValue() {
    SupplierMap map = createMap();
    map.putSupplier(INTEGER_KEY, (Supplier<Integer>) null);
  }

  @Test
  public void testPutSupplier() {
    SupplierMap map = createMap();
    map.putSupplier(INTEGER_KEY, SUPPLIER_ONE);
    assertEquals(1, map.size());
    assertTrue(map.containsKey(INTEGER_KEY));
    assertEquals(1, map.getValue(INTEGER_KEY).intValue());
    // Putting a second supplier under the same key replaces the first: size stays 1 and getValue
    // now reads 2 from the new supplier.
    map.putSupplier(INTEGER_KEY, Suppliers.ofInstance(2));
    assertEquals(1, map.size());
    assertEquals(2, map.getValue(INTEGER_KEY).intValue());
  }

  /**
   * The value should not be read when the supplier is put.
   */
  @Test
  public void testPutSupplierDoesNotCallGet() {
    SupplierMap map = createMap();
    // The mock records no expected calls, so after replay any call to get() fails at once, and
    // verify then confirms nothing unexpected happened.
    Supplier mock = createMock(Supplier.class);
    replay(mock);
    map.putSupplier(INTEGER_KEY, mock);
    verify(mock);
  }

  /**
   * The value should not be read when the supplier is added, even if we want to see whether or not the supplier exists.
   */
  @Test
  public void testContainsKeyDoesNotCallGet() {
    SupplierMap map = createMap();
    Supplier mock = createMock(Supplier.class);
    replay(mock);
    map.putSupplier(INTEGER_KEY, mock);
    assertTrue(map.containsKey(INTEGER_KEY));
    verify(mock);
  }

  @Test( expected = NullPointerException.class )
  public void testPutSupplierIfAbsentNullKey() {
    SupplierMap map = createMap();
    map.putSupplierIfAbsent(null, SUPPLIER_ONE);
  }

  @Test( expected = NullPointerException.class )
  public void testPutSupplierIfAbsentNullValue() {
    SupplierMap map = createMap();
    map.putSupplierIfAbsent(INTEGER_KEY, (Supplier<Integer>) null);
  }

  @Test
  public void testPutSupplierIfAbsent() {
    SupplierMap map = createMap();
    assertTrue(map.putSupplierIfAbsent(INTEGER_KEY, SUPPLIER_ONE));
    assertTrue(map.containsKey(INTEGER_KEY));
    assertEquals(1, map.getValue(INTEGER_KEY).intValue());
    // The key is already present, so this returns false and keeps SUPPLIER_ONE; the value read
    // afterwards is still 1, not 2.
    assertFalse(map.putSupplierIfAbsent(INTEGER_KEY, Suppliers.ofInstance(2)));
    assertEquals(1, map.getValue(INTEGER_KEY).intValue());
  }

  @Test
  public void testPutSupplierIfAbsentDoesNotCallGet() {
    SupplierMap map = createMap();
    Supplier mock = createMock(Supplier.class);
    replay(mock);
    map.putSupplierIfAbsent(INTEGER_KEY, mock);
    // The second call hits the key-present path, which also must not call get() on the stored
    // supplier.
    map.putSupplierIfAbsent(INTEGER_KEY, mock);
    assertTrue(map.containsKey(INTEGER_KEY));
    verify(mock);
  }

  @Test
  public void testGetSupplier() {
    SupplierMap map = createMap();
    assertNull(map.getSupplier(INTEGER_KEY));
    map.putSupplier(INTEGER_KEY, SUPPLIER_ONE);
    assertSame(SUPPLIER_ONE, map.getSupplier(INTEGER_KEY));
  }

  @Test( expected = NullPointerException.class )
  public void testGetSupplierNullKey() {
    SupplierMap map = createMap();
    map.getSupplier(null);
  }

  @Test
  public void testGetSupplierDoesNotCallGet() {
    SupplierMap map = createMap();
    Supplier mock = createMock(Supplier.class);
    replay(mock);
    map.putSupplier(INTEGER_KEY, mock);
    map.getSupplier(INTEGER_KEY);
    verify(mock);
  }

  @Test
  public void testAsSupplierMapEmpty() {
    SupplierMap supplierMap = createMap();
    // The view is taken while the map is empty; the next test takes it first and writes
    // afterwards, so it checks that the view is live rather than a copy.
    Map<TypedKey<?>, Supplier<?>> map = supplierMap.asSupplierMap();
    assertTrue(map.isEmpty());
  }

  @Test
  public void testAsSupplierMapSeesChangesInOriginalMap() {
    SupplierMap supplierMap = createMap();
    Map<TypedKey<?>, Supplier<?>> map = supplierMap.asSupplierMap();
    supplierMap.putSupplier(INTEGER_KEY, SUPPLIER_ONE);
    assertTrue(map.containsKey(INTEGER_KEY));
    assertSame(SUPPLIER_ONE, map.get(INTEGER_KEY));
  }

  @Test( expected = ClassCastException.class )
  public void testAsSupplierMapIllegalKeys() {
    SupplierMap supplierMap = createMap();
    // A raw Map gets past generic checks at compile time, so the String key reaches the runtime
    // type check; BasicSupplierMap builds this view on Collections.checkedMap, which throws
    // ClassCastException.
    Map map = supplierMap.asSupplierMap();
    map.put("illegalKey", SUPPLIER_ONE);
  }

  @Test( expected = ClassCastException.class )
  public void testAsSupplierMapIllegalValues() {
    SupplierMap supplierMap = createMap();
    Map map = supplierMap.asSupplierMap();
    map.put(INTEGER_KEY, "not a supplier");
  }

  @Test( expected = IllegalArgumentException.class )
  public void testAsSupplierMapNullKeys() {
    SupplierMap supplierMap = createMap();
    Map<TypedKey<?>, Supplier<?>> map = supplierMap.asSupplierMap();
    // Null passes the runtime type check, so rejection must come from the view's own filter, which
    // throws IllegalArgumentException instead.
    map.put(null, SUPPLIER_ONE);
  }

  @Test( expected = IllegalArgumentException.class )
  public void testAsSupplierMapNullValues() {
    SupplierMap supplierMap = createMap();
    Map<TypedKey<?>, Supplier<?>> map = supplierMap.asSupplierMap();
    map.put(INTEGER_KEY, null);
  }

  @Test
  public void testAsSupplierMapChangesAppearInOriginalMap() {
    SupplierMap supplierMap = createMap();
    Map<TypedKey<?>, Supplier<?>> map = supplierMap.asSupplierMap();
    map.put(INTEGER_KEY, SUPPLIER_ONE);
    assertTrue(supplierMap.containsKey(INTEGER_KEY));
    assertEquals(1, supplierMap.getValue(INTEGER_KEY).intValue());
  }

  @Test
  public void testPutAllSuppliers() {
    SupplierMap m1 = createMap();
    SupplierMap m2 = createMap();
    // Copying from an empty map is a no-op. Later m1 holds INTEGER=1 and m2 holds INTEGER=2 and
    // STRING. The second copy overwrites INTEGER with 2 and adds STRING, giving a size of 2.
    m1.putAllSuppliers(m2);
    m1.putValue(INTEGER_KEY, 1);
    m2.putValue(INTEGER_KEY, 2);
    m2.putValue(STRING_KEY, "thekey");
    m1.putAllSuppliers(m2);
    assertTrue(m1.containsKey(STRING_KEY));
    assertEquals(2, m1.getValue(INTEGER_KEY).intValue());
    assertEquals(2, m1.size());
  }
}
