/*
 * Runs the SupplierMap contract against a HashMap-backed BasicSupplierMap and adds checks for
 * read-time typing and serialization.
 */
package com.talbero.control.timelines.typedkeys;

import java.util.HashMap;

import org.junit.Test;

public class BasicSupplierMapSaTestSuite extends AbstractSupplierMapTest {

  @Override
  protected SupplierMap createMap() {
    return new BasicSupplierMap(new HashMap<>(8));
  }

  @Test( expected = ClassCastException.class )
  public void testGetValueChecksType() {
    SupplierMap map = createMap();
    // The raw key stores a String supplier under INTEGER_KEY; the mismatch is caught only when
    // getValue reads the value.
    map.putSupplier((TypedKey) INTEGER_KEY, SUPPLIER_A);
    map.getValue(INTEGER_KEY);
  }

  @Test
  public void testSerializable() throws Exception{
    SupplierMap map = createMap();
    SerializableUtils.toByteArray(map);
  }
}
