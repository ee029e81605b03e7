/*
 * Exercises BlockRestrictedTransitions against a four-block yard fixture, checking that its bit
 * set holds one bit per ordered block pair and that cost lookups go through to the backing costs
 * only for allowed pairs. Each test builds a model, runs it through createTransitionCosts so block
 * indices exist, and then checks either the public results or the package-private fields directly.
 * Cardinality checks count how many ordered pairs are set, so they depend on the fixture's block
 * count of four.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Arrays;
import java.util.Collections;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class BlockRestrictedTransitionsSaTestSuite extends BaseN4Test {

	@Test
	public void testConstructor() {
		// The two-lane fixture yields four stowage blocks, so the matrix is 4 x 4 = 16 bits.
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

		IYcTransitionCosts transitionCosts = EasyMock.createMock(IYcTransitionCosts.class);
		// The mock is replayed with no expectations, so verify below proves that construction
		// makes no calls on the backing costs.
		EasyMock.replay(transitionCosts);

		BlockRestrictedTransitions transitions = createTransitionCosts(model, transitionCosts);
		Assert.assertEquals("unexpected number of stowage blocks", 4, transitions._blockCount);
		Assert.assertEquals("unexpected bit set size", 16, transitions._bitSetSize);
		// A new BitSet starts with every bit clear, so nothing is allowed until a setter runs.
		Assert.assertEquals("unexpected cardinality", 0, transitions._allowed.cardinality());
		// The backing costs are stored by reference, not wrapped or copied.
		Assert.assertSame(transitionCosts, transitions._backing);

		EasyMock.verify(transitionCosts);
	}

	@Test
	public void testGetScaling() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

		IYcTransitionCosts transitionCosts = EasyMock.createMock(IYcTransitionCosts.class);
		// getMaxTransitionCost is passed straight through to the backing costs, which is the only
		// thing this test checks.
		EasyMock.expect(transitionCosts.getMaxTransitionCost()).andReturn(29);
		EasyMock.replay(transitionCosts);


		BlockRestrictedTransitions transitions = createTransitionCosts(model, transitionCosts);
		Assert.assertEquals(29, transitions.getMaxTransitionCost());

		EasyMock.verify(transitionCosts);
	}

	@Test
	public void testGetTransitionCost() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		IYcBalancerCrane crane =
				model.createCrane()
						.withLastKnownPosition(model.stack("A1", 1, 1));

		// No expectations are set before the lookups below, so any call to the backing mock other
		// than the one expected later would fail the test.
		IYcTransitionCosts transitionCosts = EasyMock.createMock(IYcTransitionCosts.class);

		BlockRestrictedTransitions transitions = createTransitionCosts(model, transitionCosts);

		IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");

		// Only the A1 to A2 call is expected, so the reverse lookup must be answered without
		// reaching the backing costs.
		EasyMock.expect(transitionCosts.getTransitionCost(crane, blockA1, blockA2)).andReturn(29);
		EasyMock.replay(transitionCosts);

		transitions.setAllowed(blockA1, blockA2, true);

		Assert.assertEquals(29, transitions.getTransitionCost(crane, blockA1, blockA2));
		// A2 to A1 was never allowed, so -1 comes from the wrapper itself and the mock sees no
		// second call.
		Assert.assertEquals(-1, transitions.getTransitionCost(crane, blockA2, blockA1));

		EasyMock.verify(transitionCosts);
	}

	@Test
	public void testIsAllowed() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

		BlockRestrictedTransitions transitions = createTransitionCosts(model);

		IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
		IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");

		Assert.assertFalse(transitions.isAllowed(blockA1, blockA2));
		// The same-block check runs before any bit lookup, so it is true even though no bits are
		// set.
		Assert.assertTrue(transitions.isAllowed(blockA1, blockA1)); // same block

		// Allow transitions from A1 -> A2, but not other way around.  Not other blocks too.
		transitions.setAllowed(blockA1, blockA2, true);

		Assert.assertTrue(transitions.isAllowed(blockA1, blockA2));
		// Permissions are directional: the bit for A1 to A2 sits at index A1 * 4 + A2, and A2 to
		// A1 uses a different index.
		Assert.assertFalse(transitions.isAllowed(blockA2, blockA1));
		Assert.assertFalse(transitions.isAllowed(blockB1, blockA1));
	}

	@Test
	public void testSetAllowed() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		model.createCrane()
				.withLastKnownPosition(model.stack("A1", 1, 1));

		BlockRestrictedTransitions transitions = createTransitionCosts(model);

		IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
		IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");

		// allow transitions from A1 -> A2, but not other way around.  Not other blocks too
		transitions.setAllowed(blockA1, blockA2, true);
		// A single setAllowed call sets exactly one bit.
		Assert.assertEquals(1, transitions._allowed.cardinality());
		Assert.assertTrue(transitions.isAllowed(blockA1, blockA2));
		Assert.assertFalse(transitions.isAllowed(blockA2, blockA1));
		Assert.assertFalse(transitions.isAllowed(blockB1, blockA1));

		// now disallow
		transitions.setAllowed(blockA1, blockA2, false);
		// Passing false clears that same bit again, so the bit set is back to empty.
		Assert.assertEquals(0, transitions._allowed.cardinality());
		Assert.assertFalse(transitions.isAllowed(blockA1, blockA2));
	}

	@Test
	public void testSetAllowedWithinGroup() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		model.createCrane().withLastKnownPosition(model.stack("A1", 1, 1));

		BlockRestrictedTransitions transitions = createTransitionCosts(model);

		IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
		IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");
		IYcBalancerBlock blockB2 = model.getBalancerBlock("B2");

		// Okay, all transitions allowed between A1, A2 and B1
		transitions.setAllowedWithinGroup(Arrays.asList(blockA1, blockA2, blockB1));

		// The nested loop covers every ordered pair among the three blocks, including each block
		// paired with itself, so it sets 3 x 3 = 9 bits. The reverse setAllowed call only repeats
		// pairs the loop already covers.
		Assert.assertEquals(9, transitions._allowed.cardinality());
		Assert.assertTrue(transitions.isAllowed(blockA1, blockA2));
		Assert.assertTrue(transitions.isAllowed(blockA2, blockA1));
		Assert.assertTrue(transitions.isAllowed(blockB1, blockA1));
		Assert.assertTrue(transitions.isAllowed(blockA1, blockB1));
		// B2 was not in the group, so pairs with B2 stay disallowed.
		Assert.assertFalse(transitions.isAllowed(blockA1, blockB2));
		Assert.assertFalse(transitions.isAllowed(blockA2, blockB2));

		// empty group, nothing changes
		transitions.setAllowedWithinGroup(Collections.emptyList());
		// An empty collection runs the loop zero times, so the count stays at 9.
		Assert.assertEquals(9, transitions._allowed.cardinality());

		transitions.setAllowedWithinGroup(Collections.singleton(blockB2));
		// A single-block group sets only its self pair (B2, B2), which adds one bit and brings the
		// count to 10.
		Assert.assertEquals(10, transitions._allowed.cardinality());
	}

	@Test
	public void testSetAllowedWithinGroupStrings() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		model.createCrane().withLastKnownPosition(model.stack("A1", 1, 1));

		BlockRestrictedTransitions transitions = createTransitionCosts(model);

		IYcBalancerBlock blockA1 = model.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = model.getBalancerBlock("A2");
		IYcBalancerBlock blockB1 = model.getBalancerBlock("B1");
		IYcBalancerBlock blockB2 = model.getBalancerBlock("B2");

		// Okay, all transitions allowed between A1, A2 and B1
		transitions.setAllowedWithinGroup("A1", "A2", "B1");

		// The name-based overload resolves the names and then delegates to the collection
		// overload, so the count matches the collection test.
		Assert.assertEquals(9, transitions._allowed.cardinality());
		Assert.assertTrue(transitions.isAllowed(blockA1, blockA2));
		Assert.assertTrue(transitions.isAllowed(blockA2, blockA1));
		Assert.assertTrue(transitions.isAllowed(blockB1, blockA1));
		Assert.assertTrue(transitions.isAllowed(blockA1, blockB1));
		Assert.assertFalse(transitions.isAllowed(blockA1, blockB2));
		Assert.assertFalse(transitions.isAllowed(blockA2, blockB2));
	}

	@Test
	public void testSetAllowedWithinGroupStringsInvalidName() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		model.createCrane().withLastKnownPosition(model.stack("A1", 1, 1));

		BlockRestrictedTransitions transitions = createTransitionCosts(model);

		// XYZ does not resolve to a block and is filtered out, leaving a group of two blocks.
		transitions.setAllowedWithinGroup("A1", "XYZ", "A2");

		// invalid block name, so ignored
		Assert.assertEquals(4, transitions._allowed.cardinality());
	}


	@Test
	public void testSetAllTransitionsAllowed() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

		BlockRestrictedTransitions transitions = createTransitionCosts(model);

		// This sets bits 0 through 15, covering every ordered pair of the four blocks.
		transitions.setAllTransitionsAllowed();

		// Yard has 4 stowage blocks.
		Assert.assertEquals(16, transitions._allowed.cardinality());
	}

	@Test
	public void testSetNoTransitionsAllowed() {
		YcBalancerModelBuilder model = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		BlockRestrictedTransitions transitions = createTransitionCosts(model);
		transitions.setAllTransitionsAllowed();

		// Yard has 4 stowage blocks.
		Assert.assertEquals(16, transitions._allowed.cardinality());

		// Now disallow all and confirm they all got cleared
		transitions.setNoTransitionsAllowed();
		// setNoTransitionsAllowed clears the whole bit set, whatever was set before.
		Assert.assertEquals(0, transitions._allowed.cardinality());
	}

	BlockRestrictedTransitions createTransitionCosts(YcBalancerModelBuilder inModel) {
		// Tests that do not look at cost values use a ZeroTransitionCost as the backing costs.
		return createTransitionCosts(inModel, new ZeroTransitionCost());
	}

	BlockRestrictedTransitions createTransitionCosts(
			YcBalancerModelBuilder inModel,
			IYcTransitionCosts inBackingCosts) {

		inModel.generateBasicCoverageFunctions();
        // Block indices must be assigned before construction, because setAllowed and isAllowed
        // turn each block's index into a bit position.
        inModel.setIndices();

        return new BlockRestrictedTransitions(inModel, inBackingCosts);
    }


}
