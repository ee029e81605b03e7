/*
 * Exercises MapCollectionSorter under JUnit 3. Each test builds a sorter from a list of key
 * groups, sorts a fixed list of maps ascending, and hands the result back to that sorter's
 * isSortedAscending. Checks go through Preconditions.checkState, so a failure surfaces as an
 * IllegalStateException rather than an assertion failure. The two empty-key tests also require the
 * input order to come back unchanged.
 */
package com.talbero.control.eci.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

public class MapCollectionSorterSaTestSuite extends TestCase {

    private static final String ORDER_UNEXPECTEDLY_CHANGED = "order unexpectedly changed";
    private static final String K1 = "k1";
    private static final String K2 = "k2";
    private static final Object V1 = "v1";
    private static final  Object V2 = "v2";
    /**
     * Three maps in the order {k1=v2}, {k2=v2}, {k1=v1}: the k1 values run v2 then v1, which is
     * out of ascending order, and the middle map has no k1 at all.
     */
    private static final ImmutableList<Map<String, Object>> MAPS_SIMPLE_UNSORTED_BY_K1 = ImmutableList.of(ImmutableMap.of(K1,V2),ImmutableMap.of(K2,V2),ImmutableMap.of(K1,V1));

    public void testEmptyCollection() {
        // The keys here only give the sorter something to hold; with no maps, the result must
        // still pass the check.
        MapCollectionSorter<String, Object> mapCollectionSorter = new MapCollectionSorter<String, Object>(ImmutableList.of(ImmutableList.of(K1, K2)));//arbitrary
        final Collection<Map<String, Object>> sortedMaps = mapCollectionSorter.sortAscending(Collections.<Map<String, Object>>emptyList());
        assertSortedResults(sortedMaps, mapCollectionSorter);
    }

    public void testEmptyKeys() {
        // A single group that holds no keys, so there is nothing to compare on and the original
        // order must survive.
        MapCollectionSorter<String, Object> mapCollectionSorter = new MapCollectionSorter<String, Object>(ImmutableList.<List<String>>of(Collections.<String>emptyList()));
        final Collection<Map<String, Object>> sortedMaps = mapCollectionSorter.sortAscending(MAPS_SIMPLE_UNSORTED_BY_K1);
        Preconditions.checkState(MAPS_SIMPLE_UNSORTED_BY_K1.equals(sortedMaps), ORDER_UNEXPECTEDLY_CHANGED);
        assertSortedResults(sortedMaps, mapCollectionSorter);
    }

    public void testEmptyKeyGroup() {
        // No groups at all; the same unchanged-order rule holds.
        MapCollectionSorter<String, Object> mapCollectionSorter = new MapCollectionSorter<String, Object>(Collections.<List<String>>emptyList());
        final Collection<Map<String, Object>> sortedMaps = mapCollectionSorter.sortAscending(MAPS_SIMPLE_UNSORTED_BY_K1);
        Preconditions.checkState(MAPS_SIMPLE_UNSORTED_BY_K1.equals(sortedMaps), ORDER_UNEXPECTEDLY_CHANGED);
        assertSortedResults(sortedMaps, mapCollectionSorter);
    }

    public void testUnrelatedKeys() {
        final ImmutableList<Map<String, Object>> sourceMaps = MAPS_SIMPLE_UNSORTED_BY_K1;
        MapCollectionSorter<String, Object> mapCollectionSorter = new MapCollectionSorter<String, Object>(ImmutableList.<List<String>>of(ImmutableList.of(K2)));//sort by K2, which only one of the maps has
        final Collection<Map<String, Object>> sortedMaps = mapCollectionSorter.sortAscending(sourceMaps);
        // Requires the untouched input to count as sorted by k2, which only the middle map has,
        // and the sorted result to count as sorted too.
        assertSortedResults(sourceMaps, mapCollectionSorter);
        assertSortedResults(sortedMaps, mapCollectionSorter);
    }

    public void testSimple() {
        MapCollectionSorter<String, Object> mapCollectionSorter = new MapCollectionSorter<String, Object>(ImmutableList.<List<String>>of(ImmutableList.of(K1)));
        final Collection<Map<String, Object>> sortedMaps = mapCollectionSorter.sortAscending(MAPS_SIMPLE_UNSORTED_BY_K1);
        assertSortedResults(sortedMaps, mapCollectionSorter);
    }

    /**
     * Passes the maps to the same sorter that produced them, so every test relies on
     * isSortedAscending agreeing with sortAscending.
     */
    private static void assertSortedResults(@NotNull Collection<Map<String, Object>> inSortedMaps, @NotNull MapCollectionSorter<String, Object> inMapCollectionSorter) {
        Preconditions.checkState(inMapCollectionSorter.isSortedAscending(inSortedMaps), "maps(%s) are unsorted for(%s)", inSortedMaps, inMapCollectionSorter);
    }
}
