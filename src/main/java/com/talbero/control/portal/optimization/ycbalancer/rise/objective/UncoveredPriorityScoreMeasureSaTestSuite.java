/*
 * Checks UncoveredPriorityScoreMeasure's bounds and its value on the default solution for three
 * setups on the same two-block transtainer yard: no demand, one block with more demand than its
 * crane can handle, and two blocks whose cranes have zero capacity. Each test builds a model,
 * creates a RiseTestShell from it, takes the default solution and constructs the measure from the
 * shell's problem data. The expected numbers follow the deficit-over-demand scaling of each
 * frame's priority score.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests UncoveredPriorityScoreMeasure
 */
public class UncoveredPriorityScoreMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {


	@Test
	public void testNoDemandNoCoverage() {
		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));

		RiseTestShell shell = createYcBalancerShell(modelBuilder);
		Solution baselineSolution = shell.createDefaultSolution();
		UncoveredPriorityScoreMeasure target = new UncoveredPriorityScoreMeasure((YcBalancerProblemData)shell.getProblemData());
		Assert.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// The total priority score is 0 here, so the Math.max floor lifts the upper bound to 1.0.
		Assert.assertEquals(1.0d, target.getSuggestedUpperBound(), 0.0d);
		// Every frame has zero demand and is skipped, so nothing is added and the sum stays 0.
		Assert.assertEquals(0.0d, target.evaluate(baselineSolution), 0.0d);
	}

	@Test
	public void testUncoveredPriorityOneBlock() {
		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		// A capacity of 5.0 against 10.0 demand in the same block leaves half of the demand
		// uncovered.
		modelBuilder.createCrane().withCapacity(5.0).withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
		modelBuilder.createDemandSource(10.0)
				.withTimeFrame(DemandTimeFrame.lastTimeFrame())
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withPriorityMultiplier(2.0)
				.distributeToRange(modelBuilder.block("A1"));

		RiseTestShell shell = createYcBalancerShell(modelBuilder);
		Solution baselineSolution = shell.createDefaultSolution();
		UncoveredPriorityScoreMeasure target = new UncoveredPriorityScoreMeasure((YcBalancerProblemData)shell.getProblemData());
		// uncovered demand = 5
		// priority score = 10 moves * 2 PS per move = 20 PS
		// deficit * pr = 20 * 5 / 10 = 10
		Assert.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// The upper bound is the model's total priority score: 10 moves at a multiplier of 2 give
		// 20.
		Assert.assertEquals(20.0d, target.getSuggestedUpperBound(), 0.0d);
		Assert.assertEquals(10.0d, target.evaluate(baselineSolution), 0.0d);
	}

	@Test
	public void testUncoveredPriorityTwoBlocks() {
		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		// Both cranes have zero capacity, so every demand is expected to stay fully uncovered.
		modelBuilder.createCrane().withCapacity(0.0).withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
		modelBuilder.createCrane().withCapacity(0.0).withLastKnownPosition(modelBuilder.stack("A2", 1, 1));
		// Block A1 in T0: 5 moves at a multiplier of 1 give a priority score of 5.
		modelBuilder.createDemandSource(5.0)
				.withTimeFrame(DemandTimeFrame.T0)
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withPriorityMultiplier(1.0)
				.distributeToRange(modelBuilder.block("A1"), 5.0);
		// Block A2 in T2: 5 moves at a multiplier of 2 give a priority score of 10.
		modelBuilder.createDemandSource(5.0)
				.withTimeFrame(DemandTimeFrame.T2)
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withPriorityMultiplier(2.0)
				.distributeToRange(modelBuilder.block("A2"), 5.0);

		RiseTestShell shell = createYcBalancerShell(modelBuilder);
		Solution baselineSolution = shell.createDefaultSolution();
		UncoveredPriorityScoreMeasure target = new UncoveredPriorityScoreMeasure((YcBalancerProblemData)shell.getProblemData());
		Assert.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// The total priority score is 5 + 10 = 15.
		Assert.assertEquals(15.0d, target.getSuggestedUpperBound(), 0.0d);
		// Each deficit equals its demand, so each ratio is 1 and the sum is 5*1 + 10*1 = 15, the
		// same as the upper bound.
		Assert.assertEquals(15.0d, target.evaluate(baselineSolution), 0.0d);
	}
}
