/*
 * Checks that removeMissingCranes drops cranes whose gkeys are not in the active set, from both
 * the ordered list and the uncertain list. The getters return the live lists, so cranes added
 * through them are seen by the ordering. Each test fills the lists, calls removal with a
 * one-element active set, then inspects what is left.
 */
package com.talbero.control.business.rtg.ordering;

import java.util.Collections;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class PersistentCraneOrderingSaTestSuite {
    @Test
    public void testRemoveMissingCranesFromOrderedList() {
        Long activeCraneGkey = 1L;
        Long missingCraneGkey = 2L;
        PersistentCraneOrdering ordering = new PersistentCraneOrdering();

        // Both times are zero because removal looks only at the crane gkey.
        ordering.getOrderedCranes().add(new OrderedCrane(activeCraneGkey, 0, 0));
        ordering.getOrderedCranes().add(new OrderedCrane(missingCraneGkey, 0, 0));
        Set<Long> activeCranes = Collections.singleton(activeCraneGkey);

        // With the active set {1}, crane 2 fails the contains check and is removed, which leaves
        // crane 1 alone at index 0.
        ordering.removeMissingCranes(activeCranes);

        Assert.assertEquals(1, ordering.getOrderedCranes().size());
        Assert.assertEquals(activeCraneGkey, ordering.getOrderedCranes().get(0).getCraneGkey());
        Assert.assertTrue(ordering.getOrderedCranes().stream()
                .noneMatch(crane -> missingCraneGkey.equals(crane.getCraneGkey())));
    }

    @Test
    public void testRemoveUncertainCrane() {
        Long orderedCraneGkey = 1L;
        Long uncertainCraneGkey = 2L;
        PersistentCraneOrdering ordering = new PersistentCraneOrdering();

        ordering.getOrderedCranes().add(new OrderedCrane(orderedCraneGkey, 0, 0));
        // Gkey 2 is not in the active set {1}, so the first removeIf call has nothing to remove
        // from the ordered list and the second one drops the uncertain crane.
        ordering.getUncertainCranes().add(new UncertainCrane(uncertainCraneGkey, 0, 0));
        Set<Long> activeCranes = Collections.singleton(orderedCraneGkey);

        ordering.removeMissingCranes(activeCranes);

        Assert.assertEquals(1, ordering.getOrderedCranes().size());
        Assert.assertEquals(orderedCraneGkey, ordering.getOrderedCranes().get(0).getCraneGkey());
        // The uncertain crane must not end up in the ordered list, and it must be gone from the
        // uncertain list.
        Assert.assertTrue(ordering.getOrderedCranes().stream()
                .noneMatch(crane -> uncertainCraneGkey.equals(crane.getCraneGkey())));
        Assert.assertTrue(ordering.getUncertainCranes().stream()
                .noneMatch(crane -> uncertainCraneGkey.equals(crane.getCraneGkey())));
    }
}
