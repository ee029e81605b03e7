package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import org.junit.Assert;
import org.junit.Test;

public class PrecedenceModelSaTestSuite {
    private static final String REASON1 = "reason1";
    private static final String REASON2 = "reason2";
    private static final Object OBJECTA = new Object();
    /**
     * Bare Object instances compare by identity, giving three distinct nodes with no meaning other
     * than being different.
     */
    private static final Object OBJECTB = new Object();
    private static final Object OBJECTC = new Object();


    @Test
    public void testAddPrecedenceRelation() {
        final PrecedenceModel<Object> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(OBJECTA, OBJECTB, REASON1);
        Assert.assertTrue(precedence._graph.containsEdge(OBJECTA, OBJECTB));
        // An edge from A to B does not imply the reverse edge, nor any edge from B onward.
        Assert.assertFalse(precedence._graph.containsEdge(OBJECTB, OBJECTA));
        Assert.assertFalse(precedence._graph.containsEdge(OBJECTB, OBJECTC));
        Assert.assertTrue(precedence.hasDirectRelation(OBJECTA, OBJECTB, REASON1));
        Assert.assertFalse(precedence.hasDirectRelation(OBJECTA, OBJECTB, REASON2));
        Assert.assertFalse(precedence.hasDirectRelation(OBJECTA, OBJECTC, REASON1));
        precedence.addPrecedenceRelation(OBJECTA, OBJECTB, REASON2);
        Assert.assertTrue(precedence._graph.containsEdge(OBJECTA, OBJECTB));
        Assert.assertFalse(precedence._graph.containsEdge(OBJECTB, OBJECTA));
        Assert.assertFalse(precedence._graph.containsEdge(OBJECTB, OBJECTC));
        Assert.assertTrue(precedence.hasDirectRelation(OBJECTA, OBJECTB, REASON2));
        Assert.assertEquals(1, precedence.getAllRelations().size());
    }



    @Test
    public void testCycle() {
        PrecedenceModel<Object> precedence = new PrecedenceModel<>();
        precedence.addPrecedenceRelation(OBJECTA, OBJECTB, REASON1);
        // B before A would close a cycle with A before B, so this call is rejected and logged
        // instead of throwing.
        precedence.addPrecedenceRelation(OBJECTB, OBJECTA, REASON1);
        // The rejected relation leaves no trace in either structure: no table entry and no path
        // from B to A.
        Assert.assertFalse(precedence.hasDirectRelation(OBJECTB, OBJECTA, REASON1));
        Assert.assertFalse(precedence._graph.isConnected(OBJECTB, OBJECTA));
}

    @Test
    public void testRelations() {
		PrecedenceModel<Object> precedence = new PrecedenceModel<>();
		precedence.addPrecedenceRelation(OBJECTA, OBJECTB, REASON1);
		precedence.addPrecedenceRelation(OBJECTA, OBJECTB, REASON2);
		// getOnlyElement fails unless exactly one Relation exists, which confirms that the two
		// reasons merged into one entry.
		PrecedenceModel.Relation relation = Iterables.getOnlyElement(precedence.getAllRelations());
		Assert.assertSame(relation.getBefore(), OBJECTA);
		Assert.assertSame(relation.getAfter(), OBJECTB);
		// Both reasons appear, with no way to tell which was added first, since they are compared
		// as a set.
		Assert.assertEquals(Sets.newHashSet(REASON1, REASON2), relation.getRelationTypes());
    }

    @Test
    public void testIsAnyPrecedence() {
		PrecedenceModel<Object> precedence = new PrecedenceModel<>();
		precedence.addPrecedenceRelation(OBJECTA, OBJECTB, REASON1);
		precedence.addPrecedenceRelation(OBJECTB, OBJECTC, REASON2);
		Assert.assertTrue(precedence.isAnyPrecedenceRelation(OBJECTA, OBJECTB));
		Assert.assertFalse(precedence.isAnyPrecedenceRelation(OBJECTB, OBJECTA));
		// A reaches C only through B, so this checks that reachability follows chains of edges,
		// not just direct edges.
		Assert.assertTrue(precedence.isAnyPrecedenceRelation(OBJECTA, OBJECTC));
		// Reachability is one-way; with C at the end of the chain nothing leads back to A.
		Assert.assertFalse(precedence.isAnyPrecedenceRelation(OBJECTC, OBJECTA));

    }

}
