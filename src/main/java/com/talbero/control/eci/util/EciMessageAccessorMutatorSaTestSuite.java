/*
 * Checks, with small example maps, the static map helpers and the wrapper classes of the ECI
 * message utilities. The peelMapEntry tests trace how maps are grouped once one key is removed,
 * including a missing key and a null value. The other tests pin down the expected behaviour of
 * EciMessageMutator: in-place type normalization, key stripping, and a two-map mutator that reads
 * from its target map and copies from its source map. Each test builds its own maps, so the tests
 * share no state.
 */
package com.talbero.control.eci.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.test.BaseTestCase;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EciMessageAccessorMutatorSaTestSuite extends BaseTestCase {
    private static final String KEY_1 = "key1";
    private static final String KEY_2 = "key2";
    private static final String VALUE_1 = "value1";
    private static final String VALUE_2 = "value2";
    
    public EciMessageAccessorMutatorSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Expects normalizeFieldType to replace the stored BigDecimal ten with an Integer in the same
     * map, so the value's class changes under the same key.
     */
    public void testNormalizeFieldType() {
       final Map<String, Object> numberMap = MapBuilder.of("string", "this is the string value", "number", BigDecimal.TEN);
        assertEquals(BigDecimal.class.getName(), numberMap.get("number").getClass().getName());
        EciMessageMutator.normalizeFieldType(Integer.class, numberMap, "number");
        assertEquals(Integer.class.getName(), numberMap.get("number").getClass().getName());
   }

     public void testStripTwoMapEntries() {
        final Iterable<Map<String, Integer>> target = ImmutableList.of(
                MapBuilder.of("a", 1, "b", 2, "c", 3),
                MapBuilder.of("a", 4, "b", 5, "c", 6),
                Collections.<String, Integer>emptyMap(),
                MapBuilder.of("a", 7, "b", 8, "c", 9),
                MapBuilder.of("a", 10, "b", 11, "c", 12, "d", 13)
                );
        // The assertion compares the original list afterwards, so stripping is expected to happen
        // inside each map: keys c and a vanish, the empty map stays empty and the extra key d
        // survives.
        EciMessageMutator.stripMapEntries(target, new String[]{"c", "a"});
        assertEquals(ImmutableList.of(
                ImmutableMap.of("b", 2),
                ImmutableMap.of("b", 5),
                Collections.<String, Integer>emptyMap(),
                ImmutableMap.of("b", 8),
                ImmutableMap.of("b", 11, "d", 13)
               ),
                target);
   }

    public void testPeelMapEntryUnordered() {
            final Iterable<Map<String, Integer>> ungrouped = ImmutableList.of(
                   MapBuilder.of("a", 1, "b", 2, "c", 3),
                   MapBuilder.of("a", 1, "b", 3, "c", 5),
                   Collections.<String, Integer>emptyMap(),
                   MapBuilder.of("a", 1, "b", 2, "c", 4)
            );
        // The first and fourth maps both peel to {a=1, b=2} and collect [3, 4] in encounter order.
        // The second peels to {a=1, b=3} with [5]. The empty map has no c, so remove yields null
        // and it groups as [null]. That makes three groups.
        final Map<Map<String, Integer>, Collection<Integer>> groupedForC = EciMessageAccessor.peelMapEntry("c", ungrouped);
        assertEquals(3, groupedForC.size());
        assertEquals(Arrays.asList(3, 4), groupedForC.get(MapBuilder.of("a", 1, "b", 2)));
        assertEquals(Arrays.asList(5), groupedForC.get(MapBuilder.of("a", 1, "b", 3)));
        // The lookup works with a separately built map because map keys match by Map.equals, not
        // by identity.
        assertEquals(Arrays.asList((Integer)null), groupedForC.get(Collections.<String, Integer>emptyMap()));
    }

    public void testPeelMapEntryNullEntry() {
           final Iterable<Map<String, Integer>> ungrouped = ImmutableList.of(
                  MapBuilder.of("a", 1, "b", 2, "c", null),
                  MapBuilder.of("a", 1, "b", 3, "c", null),
                  MapBuilder.of("a", 1, "b", 2, "c", 4)
           );
        final Map<Map<String, Integer>, Collection<Integer>> groupedForC = EciMessageAccessor.peelMapEntry("c", ungrouped);
        assertEquals(2, groupedForC.size());
        // An explicit null under c and an absent c both make remove return null, so the null from
        // the first map and 4 from the third share the {a=1, b=2} group.
        assertEquals(Arrays.asList(null, 4), groupedForC.get(MapBuilder.of("a", 1, "b", 2)));
        assertEquals(Arrays.asList((Integer)null), groupedForC.get(MapBuilder.of("a", 1, "b", 3)));
    }

    public void testPeelMapEntryPeeledEntryOnly() {
           final Iterable<Map<String, Integer>> ungrouped = ImmutableList.of(
                  MapBuilder.of("c", null),
                  MapBuilder.of("c", null),
                  MapBuilder.of("c", 4)
           );
        // Removing the only key leaves every map empty, so all three values fall into one group
        // under the empty map, in input order.
        final Map<Map<String, Integer>, Collection<Integer>> groupedForC = EciMessageAccessor.peelMapEntry("c", ungrouped);
        assertEquals(1, groupedForC.size());
        assertEquals(Arrays.asList(null, null, 4), groupedForC.get(Collections.<String, Integer>emptyMap()));
    }

    public void testAccessorWrapper() {
        final Map<String, Object> eciMessageMap = new HashMap<String, Object>(16);
        final EciMessageAccessor accessor = new EciMessageAccessor(eciMessageMap);
        // The accessor stores the caller's map itself, not a copy, so the same instance comes back
        // and changes made through either are seen by the other.
        assertSame("incorrect reference", eciMessageMap, accessor.getEciMessage());
    }

    public void testAccessorRetrieval() {
        final Map<String, Object> eciMessageMap = new HashMap<String, Object>(16);
        eciMessageMap.put(KEY_1, VALUE_1);
        final EciMessageAccessor accessor = new EciMessageAccessor(eciMessageMap);
        assertEquals("incorrect entry value", VALUE_1, accessor.getEciMessageFieldValue(KEY_1));
    }

    public void testMutatorWrapper() {
        final Map<String, Object> eciMessageSourceMap = new HashMap<String, Object>(16);
        eciMessageSourceMap.put(KEY_1, VALUE_1);
        final EciMessageMutator singleMapMutator = new EciMessageMutator(eciMessageSourceMap);
        assertSame("incorrect reference", eciMessageSourceMap, singleMapMutator.getEciMessage());

        final Map<String, Object> eciMessageTargetMap = new HashMap<String, Object>(16);
        // With two maps, the first argument is the target that getEciMessage exposes and the
        // second is the source kept for copying.
        final EciMessageMutator doubleMapMutator = new EciMessageMutator(eciMessageTargetMap, eciMessageSourceMap);
        assertSame("incorrect target reference", eciMessageTargetMap, doubleMapMutator.getEciMessage());
        assertSame("incorrect source reference", eciMessageSourceMap, doubleMapMutator.getCopySourceEciMessageMap());
    }

    public void testMutatorRetrieval() {
        final Map<String, Object> eciMessageSourceMap = new HashMap<String, Object>(2);
        eciMessageSourceMap.put(KEY_1, VALUE_1);
        eciMessageSourceMap.put(KEY_2, VALUE_2);
        final EciMessageMutator singleMapMutator = new EciMessageMutator(eciMessageSourceMap);
        assertTrue("mutator is not an accessor", EciMessageAccessor.class.isInstance(singleMapMutator));
        assertEquals("incorrect entry value via mutator", VALUE_1, singleMapMutator.getEciMessageFieldValue(KEY_1));
        assertEquals("incorrect entry value via map", VALUE_2, eciMessageSourceMap.get(KEY_2));

        final Map<String, Object> eciMessageTargetMap = new HashMap<String, Object>(2);
        final EciMessageMutator doubleMapMutator = new EciMessageMutator(eciMessageTargetMap, eciMessageSourceMap);
        // Reads go to the still empty target map, so a key present only in the source is not seen
        // yet.
        assertNull("mutator accessor method returned unexpected value", doubleMapMutator.getEciMessageFieldValue(KEY_1));

        // Copying the named field from source to target makes it readable through the mutator.
        doubleMapMutator.copyEciMessageFields(KEY_1);
        assertEquals(VALUE_1, doubleMapMutator.getEciMessageFieldValue(KEY_1));

        doubleMapMutator.setEciMessageField(KEY_1, VALUE_2);
        assertEquals(VALUE_2, doubleMapMutator.getEciMessageFieldValue(KEY_1));

        // The overwrite changed only the target map; the source map, read through the single-map
        // mutator, still holds the first value.
        assertEquals(VALUE_1, singleMapMutator.getEciMessageFieldValue(KEY_1));
    }
}
