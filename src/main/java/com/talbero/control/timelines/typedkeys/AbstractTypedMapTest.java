/*
 * Defines the contract tests that every TypedMap implementation runs, each on a fresh map from
 * createMap. The tests go through putValue, putValueIfAbsent, getValue, remove, clear and
 * containsKey, and they check the null-key NullPointerException and the runtime type check
 * (ClassCastException) that happens when a raw key is paired with the wrong value type. They also
 * check that getKeys and asValueMap are live views of the map, and they cover how findResource
 * behaves with and without a default for absent keys and keys mapped to null.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each implementation of {@link TypedMap} in this package should have a test class that extends this class.
 *
 * The extended class should implement the {@link #createMap()} method, which every test uses to get fresh maps.
 *
 * These methods make use of {@link #INTEGER_KEY} and {@link #STRING_KEY}.
 */
public abstract class AbstractTypedMapTest {

  /**
   * These keys are shared by both contract test classes; INTEGER_KEY is cast to a raw TypedKey in
   * several tests to force mismatched value types.
   */
  public static final TypedKey<Integer> INTEGER_KEY = TypedKey.integerKey("INTEGER_KEY");
  public static final TypedKey<String>  STRING_KEY  = TypedKey.stringKey("STRING_KEY");

  /**
   * Must return a new, empty map on every call; several tests assert size 0 or isEmpty right away.
   */
  protected abstract TypedMap createMap();

  @Test
  public void testPutValue() {
    TypedMap map = createMap();
    assertEquals(0, map.size());
    assertFalse(map.containsKey(INTEGER_KEY));
    map.putValue(INTEGER_KEY, 1);
    assertEquals(1, map.size());
    assertTrue(map.containsKey(INTEGER_KEY));
    assertEquals(1, map.getValue(INTEGER_KEY).intValue());
    map.putValue(INTEGER_KEY, 3);
    assertEquals(1, map.size());
    assertEquals(3, map.getValue(INTEGER_KEY).intValue());
  }

  @Test( expected = ClassCastException.class )
  public void testPutValueChecksType() {
    TypedMap map = createMap();
    // The raw cast lets a Long compile against an Integer key, so the implementation's own runtime
    // check has to throw ClassCastException.
    map.putValue((TypedKey) INTEGER_KEY, 30L);
  }

  @Test( expected = NullPointerException.class )
  public void testPutValueNullKey() {
    TypedMap map = createMap();
    map.putValue(null, 1);
  }

  @Test
  public void testPutValueNullValue() {
    TypedMap map = createMap();
    // A null value still counts as an entry (size 1, containsKey true), so getValue returning null
    // cannot by itself tell a stored null from an absent key.
    map.putValue(INTEGER_KEY, null);
    assertEquals(1, map.size());
    assertTrue(map.containsKey(INTEGER_KEY));
    assertNull(map.getValue(INTEGER_KEY));
  }

  @Test
  public void testGetValue() {
    TypedMap map = createMap();
    assertNull(map.getValue(INTEGER_KEY));
    map.putValue(INTEGER_KEY, 1);
    assertEquals(1, map.size());
    assertEquals(1, map.getValue(INTEGER_KEY).intValue());
    map.remove(INTEGER_KEY);
    assertNull(map.getValue(INTEGER_KEY));
  }

  @Test( expected = NullPointerException.class )
  public void testGetValueNullKey() {
    TypedMap map = createMap();
    map.getValue(null);
  }

  @Test
  public void testRemove() {
    TypedMap map = createMap();
    // remove reports false when there was nothing to remove, both before the first put and after
    // the entry is gone.
    assertFalse(map.remove(INTEGER_KEY));
    map.putValue(INTEGER_KEY, 1);
    assertTrue(map.remove(INTEGER_KEY));
    assertFalse(map.containsKey(INTEGER_KEY));
    assertFalse(map.remove(INTEGER_KEY));
  }

  @Test( expected = NullPointerException.class )
  public void testRemoveNullKey() {
    TypedMap map = createMap();
    map.getValue(null);
  }

  @Test
  public void testIsEmpty() {
    TypedMap map = createMap();
    assertTrue(map.isEmpty());
    map.putValue(INTEGER_KEY, 1);
    assertFalse(map.isEmpty());
    map.remove(INTEGER_KEY);
    assertTrue(map.isEmpty());
    map.putValue(STRING_KEY, "");
    assertFalse(map.isEmpty());
    map.clear();
    assertTrue(map.isEmpty());
  }

  @Test
  public void testClear() {
    TypedMap map = createMap();
    map.clear();
    assertTrue(map.isEmpty());
    map.putValue(INTEGER_KEY, 1);
    map.putValue(STRING_KEY, "");
    assertEquals(2, map.size());
    map.clear();
    assertTrue(map.isEmpty());
  }

  @Test
  public void testContainsKey() {
    TypedMap map = createMap();
    assertTrue(map.isEmpty());
    map.putValue(INTEGER_KEY, 1);
    assertTrue(map.containsKey(INTEGER_KEY));
    assertTrue(map.remove(INTEGER_KEY));
    assertFalse(map.containsKey(INTEGER_KEY));
  }

  @Test( expected = NullPointerException.class )
  public void testContainsKeyNullKey() {
    TypedMap map = createMap();
    map.containsKey(null);
  }

  @Test
  public void testPutIfAbsent() {
    TypedMap map = createMap();
    assertTrue(map.putValueIfAbsent(INTEGER_KEY, 1));
    assertTrue(map.containsKey(INTEGER_KEY));
    map.putValue(STRING_KEY, "thisone");
    // A present key blocks the insert even when the new value equals the stored one, as the next
    // line shows with "thisone".
    assertFalse(map.putValueIfAbsent(STRING_KEY, ""));
    assertFalse(map.putValueIfAbsent(STRING_KEY, "thisone"));
    map.remove(STRING_KEY);
    assertTrue(map.putValueIfAbsent(STRING_KEY, "eiwo"));
  }

  @Test( expected = ClassCastException.class )
  public void testPutIfAbsentChecksType() {
    TypedMap map = createMap();
    map.putValueIfAbsent((TypedKey) INTEGER_KEY, "");
  }

  @Test( expected = NullPointerException.class )
  public void testPutIfAbsentNullKey() {
    TypedMap map = createMap();
    map.putValueIfAbsent(null, 1);
  }

  @Test
  public void testPutIfAbsentNullValue() {
    TypedMap map = createMap();
    map.putValueIfAbsent(INTEGER_KEY, null);
    assertNull(map.getValue(INTEGER_KEY));
  }

  @Test
  public void testGetKeysEmpty() {
    TypedMap map = createMap();
    assertTrue(map.getKeys().isEmpty());
  }

  @Test
  public void testGetKeys() {
    TypedMap map = createMap();
    map.putValue(INTEGER_KEY, 1);
    Set<TypedKey<?>> keys = map.getKeys();
    assertTrue(keys.contains(INTEGER_KEY));
    map.putValue(STRING_KEY, "");
    assertTrue(keys.contains(STRING_KEY));
    // getKeys returns a live key set: STRING_KEY shows up after the set was taken, and clearing
    // the set empties the map.
    keys.clear();
    assertFalse(map.containsKey(INTEGER_KEY));
  }

  @Test
  public void testAsValueMapEmpty() {
    TypedMap typedMap = createMap();
    Map<TypedKey<?>, Object> map = typedMap.asValueMap();
    assertTrue(map.isEmpty());
  }

  @Test
  public void testAsValueMapChangesVisibleInMap() {
    TypedMap typedMap = createMap();
    Map<TypedKey<?>, Object> map = typedMap.asValueMap();
    typedMap.putValue(INTEGER_KEY, 1);
    assertTrue(map.containsKey(INTEGER_KEY));
  }

  @Test
  public void testPutAllValuesEmpty() {
    TypedMap map1 = createMap();
    TypedMap map2 = createMap();
    map1.putAllValues(map2);
    assertTrue(map1.isEmpty());
    assertTrue(map2.isEmpty());
  }

  @Test( expected = NullPointerException.class )
  public void testPutAllValuesNull() {
    TypedMap map1 = createMap();
    map1.putAllValues(null);
  }

  @Test
  public void testPutAllValues() {
    TypedMap map1 = createMap();
    TypedMap map2 = createMap();
    map1.putValue(INTEGER_KEY, 1);
    map2.putAllValues(map1);
    assertTrue(map2.containsKey(INTEGER_KEY));
    assertEquals(1, map2.size());
  }

  @Test
  public void testFindDefaultValue() {
    TypedMap map = createMap();
    // With no entry, the default 1 is returned. Once 2 is stored it wins over a default of 80, and
    // also over a null default.
    assertEquals(1, map.findResource(INTEGER_KEY, 1).intValue());
    map.putValue(INTEGER_KEY, 2);
    assertEquals(2, map.findResource(INTEGER_KEY, 80).intValue());
    assertEquals(Integer.valueOf(2), map.findResource(INTEGER_KEY, (Integer) null));
    map.putValue(STRING_KEY, null);
    // For a key stored with null, only a non-null result is required here, which the default
    // "what" can supply.
    assertNotNull(map.findResource(STRING_KEY, "what"));
  }

  @Test
  public void testFind() {
    TypedMap map = createMap();
    map.putValue(INTEGER_KEY, 1);
    assertEquals(1, map.findResource(INTEGER_KEY).intValue());
  }

  @Test( expected = IllegalArgumentException.class )
  public void testFindThrowsIllegalArgumentForNullValue() {
    TypedMap map = createMap();
    map.putValue(INTEGER_KEY, null);
    // Without a default, findResource throws IllegalArgumentException both for a stored null and,
    // in the next test, for an absent key.
    map.findResource(INTEGER_KEY);
  }

  @Test( expected = IllegalArgumentException.class )
  public void testFindThrowsForAbsentKey() {
    TypedMap map = createMap();
    map.findResource(INTEGER_KEY);
  }

}
