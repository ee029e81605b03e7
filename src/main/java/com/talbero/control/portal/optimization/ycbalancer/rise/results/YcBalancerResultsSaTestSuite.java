/*
 * Exercises YcBalancerResults: how it reads crane capacity and crane counts from its
 * CraneDistribution, how it looks up block coverage by block index, how copyValueOf and safeClone
 * produce deep copies, and how deepEquals stops at the first unequal part. EasyMock mocks stand in
 * for coverage and distribution objects, and verify confirms that each expected call was made.
 * Three helpers work as a set. assignUniqueValuesToPrimitives writes distinct sentinel numbers
 * into the cost and coverage-total fields, and assertPrimitiveValues reads them back through the
 * getters. assertNoSharedObjects checks by identity that two results hold no mutable object in
 * common.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.google.common.collect.Sets;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.framework.util.SerializableUtils;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collections;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class YcBalancerResultsSaTestSuite extends BaseN4Test implements YcBalancerMixin {

	@Test
	public void testGetCraneCapacityInt() {
		final int nBlocks = 3;
		final int nLanes = 1;

		YcBalancerResults results = new YcBalancerResults();
		CraneDistribution craneDistribution = new CraneDistribution(nBlocks, nLanes);

		results._craneDistribution = craneDistribution;

		for (int i = 0; i < nBlocks; i++) {
			// For each block index from 0 to 2, the results object must give back what the
			// distribution itself reports, compared with assertSame.
			Assert.assertSame(craneDistribution.getCraneCapacity(i), results.getCraneCapacity(i));
		}
	}

	@Test
	public void testCraneDistributionFields() {
		IYcBalancerBlock block = EasyMock.createMock(IYcBalancerBlock.class);
		// anyTimes lets the lookups call getIndex and getLaneIndex as often as they need; the
		// block is index 2 in lane 0.
		EasyMock.expect(block.getIndex()).andReturn(2).anyTimes();
		EasyMock.expect(block.getLaneIndex()).andReturn(0).anyTimes();
		EasyMock.replay(block);

		final int nBlocks = 3;
		final int nLanes = 1;
		CraneDistribution craneDistribution = new CraneDistribution(nBlocks, nLanes);
		// The second argument selects the time frame and the third adds capacity. Two calls at
		// frame 1 give a count of 2 and capacity 1.5 + 1.5 = 3.0. One call at frame 2 gives a
		// count of 1 and capacity 2.5. Frames 0 and 3 are never touched, so both read zero.
		craneDistribution.incrementCountAndCapacity(block, 1, 1.5);
		craneDistribution.incrementCountAndCapacity(block, 1, 1.5);
		craneDistribution.incrementCountAndCapacity(block, 2, 2.5);

		YcBalancerResults results = new YcBalancerResults();
		results._craneDistribution = craneDistribution;

		Assert.assertSame(craneDistribution, results.getCraneDistribution());

		Assert.assertEquals(0.0, results.getCraneCapacity(block, DemandTimeFrame.T0), 0.0);
		Assert.assertEquals(0, results.getCranesInBlock(block, DemandTimeFrame.T0));
		Assert.assertEquals(3.0, results.getCraneCapacity(block, DemandTimeFrame.T1), 0.0);
		Assert.assertEquals(2, results.getCranesInBlock(block, DemandTimeFrame.T1));
		Assert.assertEquals(2.5, results.getCraneCapacity(block, DemandTimeFrame.T2), 0.0);
		Assert.assertEquals(1, results.getCranesInBlock(block, DemandTimeFrame.T2));
		Assert.assertEquals(0.0, results.getCraneCapacity(block, DemandTimeFrame.T3), 0.0);
		Assert.assertEquals(0, results.getCranesInBlock(block, DemandTimeFrame.T3));

		EasyMock.verify(block);
	}

	@Test
	public void testGetCoverageTotal() {
		IYcBalancerBlock block = EasyMock.createMock(IYcBalancerBlock.class);
		IBlockCoverage coverage = EasyMock.createMock(IBlockCoverage.class);
		// getIndex is expected exactly once, so getCoverage must look the block up a single time.
		// The null at slot 0 ensures that only slot 1 can produce the 3.0.
		EasyMock.expect(block.getIndex()).andReturn(1);
		EasyMock.expect(coverage.getCoverageForDemandFrom(2)).andReturn(3.0);
		EasyMock.replay(block, coverage);

		YcBalancerResults results = new YcBalancerResults();
		results._blockCoverage = new IBlockCoverage[] { null, coverage };
		IBlockCoverage actual = results.getCoverage(block);
		// The mock only answers for argument 2, so this passes only while T2's ordinal is 2.
		double value = actual.getCoverageForDemandFrom(DemandTimeFrame.T2.ordinal());
		Assert.assertEquals(3.0, value, 0.0);

		EasyMock.verify(block, coverage);
	}

	@Test
	public void testCopyValueOf() {
		IBlockCoverage coverageA = EasyMock.createMock("coverageA", IBlockCoverage.class);
		IBlockCoverage coverageB = EasyMock.createMock("coverageB", IBlockCoverage.class);
		CraneDistribution distributionA = EasyMock.createMock("distributionA", CraneDistribution.class);
		CraneDistribution distributionB = EasyMock.createMock("distributionB", CraneDistribution.class);

		// Calls made before replay record expectations. copyValueOf must therefore pass each
		// coverage and distribution into its counterpart's copyValueOf instead of replacing the
		// references.
		coverageA.copyValueOf(coverageB);
		EasyMock.expectLastCall();
		distributionA.copyValueOf(distributionB);
		EasyMock.expectLastCall();
		EasyMock.replay(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);

		YcBalancerResults resultsA = new YcBalancerResults(
				new IBlockCoverage[] { coverageA },
				distributionA);
		YcBalancerResults resultsB = new YcBalancerResults(
				new IBlockCoverage[] { coverageB },
				distributionB);
		// Only the source gets the sentinels; after the copy, the target must report them through
		// its own getters.
		assignUniqueValuesToPrimitives(resultsB);
		assertNoSharedObjects(resultsA, resultsB);

		resultsA.copyValueOf(resultsB);
		assertPrimitiveValues(resultsA);
		// Still holding no shared objects after the copy shows that values were copied into the
		// target's existing objects.
		assertNoSharedObjects(resultsA, resultsB);

		EasyMock.verify(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
	}

	void assertNoSharedObjects(YcBalancerResults inA, YcBalancerResults inB) {
		// An identity set treats equal but distinct instances as separate, so add returns false
		// only when the very same instance is already present.
		Set<Object> uniqueObjects = Sets.newIdentityHashSet();
		uniqueObjects.add(inA._blockCoverage);
		uniqueObjects.add(inA._craneDistribution);
		uniqueObjects.add(inA._totalCosts);
		uniqueObjects.add(inA._coverageTotals);
		Collections.addAll(uniqueObjects, inA._blockCoverage);
		Collections.addAll(uniqueObjects, inA._craneDistribution);

		// Each add on the second object's members must succeed, meaning no array, cost, totals or
		// coverage element is shared with the first.
		Assert.assertTrue(uniqueObjects.add(inB._blockCoverage));
		Assert.assertTrue(uniqueObjects.add(inB._craneDistribution));
		Assert.assertTrue(uniqueObjects.add(inB._totalCosts));
		Assert.assertTrue(uniqueObjects.add(inB._coverageTotals));
		for (Object o : inB._blockCoverage) {
			Assert.assertTrue(uniqueObjects.add(o));
		}
	}

	@Test
	public void testSafeClone() {
		// The real model has two cranes starting at A1 and A2, with demand 5.0 on block A1 and
		// 10.0 on B1. Moving the first decision variable to B1 at T1 gives the solution
		// non-default contents to clone.
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
		builder.createCrane().withLastKnownPosition(builder.stack("A2", 1, 1));
		builder.createDemandSource(5.0).distributeToRange(builder.block("A1"));
		builder.createDemandSource(10.0).distributeToRange(builder.block("B1"));
		RiseTestShell shell = createYcBalancerShell(builder);

		DecisionState state = shell.createDefaultDecisionState();
		YcBalancerDv dv = (YcBalancerDv) state.get(0);
		dv.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T1);
		Solution solution = shell.buildSolution(state);
		YcBalancerResults results = (YcBalancerResults) solution.getResults();

		assignUniqueValuesToPrimitives(results);
		// The sentinels are set before cloning, so the clone's getters must show them too.
		YcBalancerResults clone = results.safeClone();
		assertPrimitiveValues(clone);
		assertNoSharedObjects(results, clone);
		// Identical serialized bytes show the clone matches in full content, while the previous
		// line shows that it holds independent objects.
		Assert.assertArrayEquals(SerializableUtils.toByteArray(results), SerializableUtils.toByteArray(clone));
	}

	void assignUniqueValuesToPrimitives(YcBalancerResults inResults) {
		CraneCosts costs = inResults._totalCosts;
		// Every field gets a different value, so a getter that reads the wrong field fails its
		// assertion.
		costs._configCost = 1000;
		costs._travelCost = 2000;
		costs._illegalTransitions = 3000;
		costs._blockTransitionCount = 4000;
		costs._laneTransitionCount = 5000;
		CoverageTotals totals = inResults._coverageTotals;
		totals._totalCoverage = 6000.6;
		totals._onTimeCoverage = 7000.7;
	}

	void assertPrimitiveValues(YcBalancerResults inResults) {
		Assert.assertEquals("unexpected configurationCost", 1000, inResults.getConfigurationCost());
		Assert.assertEquals("unexpected travelCost", 2000, inResults.getTravelCost());
		Assert.assertEquals("unexpected illegalTranstions", 3000, inResults.getIllegalTransitions());
		Assert.assertEquals("unexpected blockTransition", 4000, inResults.getBlockTransitions());
		Assert.assertEquals("unexpected laneTransitions", 5000, inResults.getLaneTransitions());
		Assert.assertEquals("unexpected totalCoverage", 6000.6, inResults.getTotalCoverage(), 0.0);
		Assert.assertEquals("unexpected onTimeCoverage", 7000.7, inResults.getOnTimeCoverage(), 0.0);
	}

	@Test
	public void testDeepEquals() {
		IBlockCoverage coverageA = EasyMock.createMock("coverageA", IBlockCoverage.class);
		IBlockCoverage coverageB = EasyMock.createMock("coverageB", IBlockCoverage.class);
		CraneDistribution distributionA = EasyMock.createMock("distributionA", CraneDistribution.class);
		CraneDistribution distributionB = EasyMock.createMock("distributionB", CraneDistribution.class);

		YcBalancerResults resultsA = new YcBalancerResults(
				new IBlockCoverage[] { coverageA },
				distributionA);
		YcBalancerResults resultsB = new YcBalancerResults(
				new IBlockCoverage[] { coverageB },
				distributionB);

		// equal
		EasyMock.reset(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
		EasyMock.expect(coverageA.deepEquals(coverageB)).andReturn(true);
		EasyMock.expect(distributionA.deepEquals(distributionB)).andReturn(true);
		EasyMock.replay(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
		Assert.assertTrue(resultsA.deepEquals(resultsB));
		EasyMock.verify(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);

		// coverage False
		EasyMock.reset(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
		// No distribution call is recorded here, so the mock rejects one; this checks that
		// deepEquals returns false without comparing distributions once coverage differs.
		EasyMock.expect(coverageA.deepEquals(coverageB)).andReturn(false);
		EasyMock.replay(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
		Assert.assertFalse(resultsA.deepEquals(resultsB));
		EasyMock.verify(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);

		// coverage True, distribution false
		EasyMock.reset(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
		// Coverage matches, so the distribution comparison must run, and its false decides the
		// result.
		EasyMock.expect(coverageA.deepEquals(coverageB)).andReturn(true);
		EasyMock.expect(distributionA.deepEquals(distributionB)).andReturn(false);
		EasyMock.replay(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
		Assert.assertFalse(resultsA.deepEquals(resultsB));
		EasyMock.verify(
				coverageA,
				coverageB,
				distributionA,
				distributionB
		);
	}
}
