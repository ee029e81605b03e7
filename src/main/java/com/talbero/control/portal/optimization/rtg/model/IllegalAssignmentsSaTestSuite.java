/*
 * Tests for IllegalAssignments, a table keyed by a row and a column in which each cell holds the
 * set of reasons why that pairing is not allowed. Each test builds a fresh instance, adds reasons,
 * and checks the allowed queries, the cell count and the collected reasons. Some tests read the
 * package-private _illegalAssignments table directly to see the stored reason sets.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.argo.testharness.BaseN4Test;

import java.util.Collections;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class IllegalAssignmentsSaTestSuite extends BaseN4Test {

	@Test
	public void testAddIllegalAssignment() {
		IllegalAssignments<Integer, Character> illegalAssignments = new IllegalAssignments<>();
		// The pair (1, 'a') is blocked the first time any reason is given.
		illegalAssignments.addIllegalAssignment(1, 'a', "reasonA");
		Assert.assertFalse(illegalAssignments.isAssignmentAllowed(1, 'a'));
		Assert.assertEquals(1, (long) illegalAssignments.size());
		// A second reason for the same pair must not add a cell: size stays 1 and the new reason
		// is merged into the existing set.
		illegalAssignments.addIllegalAssignment(1, 'a', "reasonB");
		Assert.assertFalse(illegalAssignments.isAssignmentAllowed(1, 'a'));
		Assert.assertEquals(1, (long) illegalAssignments.size());
		final Set<String> values = illegalAssignments._illegalAssignments.get(1, 'a');
		Assert.assertEquals(Sets.newHashSet("reasonA", "reasonB"), values);
	}
	@Test
	public void testAddIllegalAssignmentSet() {
		// Plain Object keys compare by identity, so rowKey and colKey are two distinct keys.
		final Object rowKey = new Object();
		final Object colKey = new Object();
		final IllegalAssignments<Object, Object> illegalAssignments = new IllegalAssignments<>();
		illegalAssignments.addIllegalAssignment(rowKey, colKey, Sets.newHashSet("reasonA", "reasonB"));
		final Set<String> values;
        Assert.assertFalse(illegalAssignments.isAssignmentAllowed(rowKey, colKey));
        // Row and column are not interchangeable: only (rowKey, colKey) was blocked, so the
        // swapped pair (colKey, rowKey) is still allowed.
        Assert.assertTrue(illegalAssignments.isAssignmentAllowed(colKey, rowKey));
		Assert.assertEquals(1, (long) illegalAssignments.size());
		values = illegalAssignments._illegalAssignments.get(rowKey, colKey);
		Assert.assertEquals(Sets.newHashSet("reasonA", "reasonB"), values);
		// Adding {reasonA, reasonC} to {reasonA, reasonB} gives the union of three reasons, with
		// reasonA held once.
		illegalAssignments.addIllegalAssignment(rowKey, colKey, Sets.newHashSet("reasonA", "reasonC"));
		Assert.assertEquals(1, (long) illegalAssignments.size());
		// values was read before the second add, so this checks that the stored set is updated in
		// place rather than replaced.
		Assert.assertEquals(Sets.newHashSet("reasonA", "reasonB", "reasonC"), values);
	}

	@Test
	public void testIsAnyAssignmentAllowed() {
		IllegalAssignments<Integer, Character> illegalAssignments = new IllegalAssignments<>();
        illegalAssignments.addIllegalAssignment(1, 'a', "reasonA");
		// With no candidate columns there is nothing that could be allowed, so the answer is
		// false.
		Assert.assertFalse(illegalAssignments.isAnyAssignmentAllowed(1, Collections.emptyList()));
		Assert.assertTrue(illegalAssignments.isAnyAssignmentAllowed(1, Collections.singleton('b')));
		Assert.assertFalse(illegalAssignments.isAnyAssignmentAllowed(1, Collections.singleton('a')));
		// One allowed candidate is enough: 'b' is free, so the set {'b', 'a'} gives true even
		// though 'a' is blocked.
		Assert.assertTrue(illegalAssignments.isAnyAssignmentAllowed(1, Sets.newHashSet('b', 'a')));
		// Row 2 has no entries at all, so all of its columns are allowed.
		Assert.assertTrue(illegalAssignments.isAnyAssignmentAllowed(2, Sets.newHashSet('b', 'a')));
	}

	@Test
	public void testGetReasonsForIllegalAssignment() {
		IllegalAssignments<Integer, Character> relations = new IllegalAssignments<>();
		relations.addIllegalAssignment(1, 'a', "reasonA");
        relations.addIllegalAssignment(1, 'b', "reasonB");
		// An empty column set gives an empty result, not null.
		Set<String> reasons = relations.getReasonsForIllegalAssignment(1, Collections.emptySet());
		Assert.assertTrue(reasons.isEmpty());

		reasons = relations.getReasonsForIllegalAssignment(2, Collections.singleton('a'));
		Assert.assertTrue(reasons.isEmpty());

		reasons = relations.getReasonsForIllegalAssignment(1, Collections.singleton('a'));
		Assert.assertEquals(Sets.newHashSet("reasonA"), reasons);

		// 'c' has no entry for row 1, so it adds no reason and only reasonA is returned.
		reasons = relations.getReasonsForIllegalAssignment(1, Sets.newHashSet('a', 'c'));
		Assert.assertEquals(Sets.newHashSet("reasonA"), reasons);

        // Reasons from every blocked column in the set are combined into one set.
        reasons = relations.getReasonsForIllegalAssignment(1, Sets.newHashSet('a', 'b'));
		Assert.assertEquals(Sets.newHashSet("reasonA", "reasonB"), reasons);
	}
    @Test
    public void testGetTableCells() {
        final IllegalAssignments<Integer, Character> relations = new IllegalAssignments<>();
        // A new instance has no cells; one added reason yields exactly one cell.
        Assert.assertEquals(0, Iterables.size(relations.getTableCells()));
        relations.addIllegalAssignment(1, 'a', "reasonA");
        Assert.assertEquals(1, Iterables.size(relations.getTableCells()));
    }
}
