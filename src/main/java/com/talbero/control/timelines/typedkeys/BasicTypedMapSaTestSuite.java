/*
 * Tests BasicTypedMap by running the shared AbstractTypedMapTest cases against a fresh
 * HashMap-backed instance, plus cases of its own. Those cover type checks on reads, what the
 * asValueMap view rejects, how changes pass both ways between the view and the map, null values,
 * and serialization.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class BasicTypedMapSaTestSuite
    extends AbstractTypedMapTest
{
  @Override
  protected TypedMap createMap()
  {
    // Each call builds a new, empty map, so no state carries over between tests.
    return new BasicTypedMap(new HashMap(8));
  }

  @Test(expected = ClassCastException.class)
  public void testGetValueChecksType()
  {
    // A raw Map lets a String be stored under INTEGER_KEY, which skips any checks BasicTypedMap
    // makes on writes.
    Map map = new HashMap();
    map.put(INTEGER_KEY, "string");

    TypedMap typedMap = new BasicTypedMap(map);
    // Reading back the String through an Integer key is expected to raise ClassCastException.
    typedMap.getValue(INTEGER_KEY);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testAsValueMapIllegalKeyValue()
  {
    TypedMap typedMap = createMap();
    Map<TypedKey<?>, Object> map = typedMap.asValueMap();

    // A value of the wrong type for the key is rejected by the view with IllegalArgumentException,
    // not stored.
    map.put(INTEGER_KEY, "crazyString");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testAsValueMapInvalidKey()
  {
    TypedMap typedMap = createMap();
    Map map = typedMap.asValueMap();

    // The raw Map type lets a plain String be passed as the key, and the view must refuse it.
    map.put("not a valid key", "crazyString");
  }

  @Test
  public void testAsValueMapModifications()
  {
    TypedMap typedMap = createMap();
    Map<TypedKey<?>, Object> map = typedMap.asValueMap();

    Assert.assertTrue(map.isEmpty());

    typedMap.putValue(INTEGER_KEY, 1);
    Assert.assertEquals(1, map.size());

    // Writes through the view must show up in typedMap.size(), and removals below must too.
    map.put(STRING_KEY, "");
    Assert.assertEquals(2, map.size());
    Assert.assertEquals(2, typedMap.size());

    map.remove(INTEGER_KEY);
    Assert.assertEquals(1, map.size());
    Assert.assertEquals(1, typedMap.size());
    Assert.assertFalse(map.containsKey(INTEGER_KEY));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testAsValueMapNullKey()
  {
    TypedMap typedMap = createMap();
    Map<TypedKey<?>, Object> map = typedMap.asValueMap();

    // A null key is refused outright rather than stored.
    map.put(null, 1);
  }

  @Test
  public void testAsValueMapNullValue()
  {
    TypedMap typedMap = createMap();
    Map<TypedKey<?>, Object> map = typedMap.asValueMap();

    // A null value is accepted: the key counts as present even though getValue then returns null.
    map.put(INTEGER_KEY, null);
    Assert.assertTrue(typedMap.containsKey(INTEGER_KEY));
    Assert.assertNull(typedMap.getValue(INTEGER_KEY));
  }

  @Test
  public void testSerializable()
    throws Exception
  {
    TypedMap map = createMap();
    // Passes as long as writing the map with Java serialization throws nothing, for example no
    // NotSerializableException.
    SerializableUtils.toByteArray(map);
  }
}
