/*
 * Builds interval trees either from a list or by adding intervals one at a time. It then checks
 * point lookups with get(point) and overlap lookups with get(start, end). Results are compared
 * after sorting, so the tests do not depend on the order in which the tree returns values.
 * Additions are not indexed at once: inSync and currentSize show the tree is rebuilt only when it
 * is next read.
 */
package com.talbero.control.portal.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Stabbing and overlap queries on the interval tree, rebuilt lazily after additions.
 */
public class IntervalTreeTest {

    /**
     * Sorts a copy, so the list the tree returned is never modified.
     */
    private static List<String> sorted(final List<String> inList) {
        final List<String> copy = new ArrayList<>(inList);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void stabAndQueryFindTheIntervalsAcrossNodes() {
        final IntervalTree<String> tree = new IntervalTree<>(Arrays.asList(
                new Interval<>(0, 10, "a"), new Interval<>(5, 15, "b"), new Interval<>(20, 30, "c"),
                new Interval<>(40, 50, "d"), new Interval<>(1, 3, "e"), new Interval<>(45, 60, "f")));
        assertEquals(Arrays.asList("a", "b"), sorted(tree.get(7)));
        // 2 lies in a (0 to 10) and in e (1 to 3), but not in b, which starts at 5.
        assertEquals(Arrays.asList("a", "e"), sorted(tree.get(2)));
        assertEquals(Arrays.asList("d", "f"), sorted(tree.get(47)));
        assertEquals(Collections.emptyList(), tree.get(35));
        // The range 12 to 42 overlaps b up to 15, all of c, and d from 40. a ends at 10 and f
        // starts at 45, so both are left out.
        assertEquals(Arrays.asList("b", "c", "d"), sorted(tree.get(12, 42)));
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), sorted(tree.get(-5, 100)));
    }

    @Test
    public void endpointsAreOpen() {
        final IntervalTree<String> tree = new IntervalTree<>();
        tree.addInterval(10, 20, "x");
        tree.addInterval(20, 30, "y");
        // 20 is both x's end and y's start, and with open endpoints neither interval contains it;
        // 10 likewise misses x.
        assertEquals(Collections.emptyList(), tree.get(20));
        assertEquals(Collections.emptyList(), tree.get(10));
        // y starts at 20, so an open range ending at 20 does not reach it.
        assertEquals(Collections.singletonList("x"), tree.get(15, 20));
    }

    @Test
    public void additionsShowAfterTheNextRead() {
        final IntervalTree<String> tree = new IntervalTree<>();
        assertTrue(tree.get(5).isEmpty());
        tree.addInterval(0, 10, "a");
        tree.addInterval(new Interval<>(4, 6, "b"));
        assertFalse(tree.inSync());
        // The size stays 0 while out of sync, because the two additions are still pending.
        assertEquals(0, tree.currentSize());
        assertEquals(Arrays.asList("a", "b"), sorted(tree.get(5)));
        assertTrue(tree.inSync());
        assertEquals(2, tree.currentSize());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyStartingListIsRejected() {
        // The constructor taking a list refuses an empty one, while the no-argument constructor
        // gives an empty tree.
        new IntervalTree<String>(Collections.<Interval<String>>emptyList());
    }
}
