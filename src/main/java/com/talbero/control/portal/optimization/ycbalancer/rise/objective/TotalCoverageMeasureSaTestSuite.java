/*
 * Checks TotalCoverageMeasure's bounds and its value on the default solution for three setups
 * built on the same two-block transtainer yard: no demand, demand in one block with one crane, and
 * demand in two blocks with a crane in each. Each test fills a YcBalancerModelBuilder, turns it
 * into a RiseTestShell through the mixin's createYcBalancerShell, takes the shell's default
 * solution and builds the measure from the shell's problem data. The builder must be fully
 * populated before the shell is created. Every assertion uses a zero delta, so values must match
 * exactly.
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

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Tests TotalCoverageMeasure
 */
public class TotalCoverageMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

	@Test
	public void testNoDemandNoCoverage() {
		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		// A crane is placed even though there is no demand, so the shell has a model with a crane
		// from which to build its default solution.
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));

		RiseTestShell shell = createYcBalancerShell(modelBuilder);
		Solution baselineSolution = shell.createDefaultSolution();
		TotalCoverageMeasure target = new TotalCoverageMeasure((YcBalancerProblemData)shell.getProblemData());
		TestCase.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// With no demand at all the expected upper bound is still 1.0 rather than 0, while the
		// evaluated value below is 0.
		TestCase.assertEquals(1.0d, target.getSuggestedUpperBound(), 0.0d);
		TestCase.assertEquals(0.0d, target.evaluate(baselineSolution), 0.0d);
	}

	@Test
	public void testTotalCoverageOneBlock() {
		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
		// One source of 5.0 vessel-load moves in time frame T0, split 1.0 to stack A1 1,2 and 4.0
		// to row 5 of A1; the two shares add up to the source's 5.0.
		modelBuilder.createDemandSource(5.0)
				.withTimeFrame(DemandTimeFrame.T0)
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.distributeToRange(modelBuilder.stack("A1", 1, 2), 1.0)
				.distributeToRange(modelBuilder.row("A1", 5), 4.0);

		RiseTestShell shell = createYcBalancerShell(modelBuilder);
		Solution baselineSolution = shell.createDefaultSolution();
		TotalCoverageMeasure target = new TotalCoverageMeasure((YcBalancerProblemData)shell.getProblemData());
		TestCase.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// The upper bound is expected to equal the total demand of 5.0, and the default solution,
		// with its crane in A1, is expected to reach that full 5.0.
		TestCase.assertEquals(5.0d, target.getSuggestedUpperBound(), 0.0d);
		TestCase.assertEquals(5.0d, target.evaluate(baselineSolution), 0.0d);
	}

	@Test
	public void testTotalCoverageTwoBlocks() {
		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
		// A second crane in A2 gives each block its own crane, so demand in either block can be
		// reached.
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("A2", 1, 1));
		modelBuilder.createDemandSource(5.0)
				.withTimeFrame(DemandTimeFrame.T0)
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.distributeToRange(modelBuilder.stack("A1", 1, 2), 1.0)
				.distributeToRange(modelBuilder.row("A1", 5), 4.0);
		// The second source uses time frame T2 instead of T0 and sits entirely in A2, so the two
		// demands differ in both block and time frame.
		modelBuilder.createDemandSource(5.0)
				.withTimeFrame(DemandTimeFrame.T2)
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.distributeToRange(modelBuilder.stack("A2", 1, 2), 1.0)
				.distributeToRange(modelBuilder.row("A2", 5), 4.0);

		RiseTestShell shell = createYcBalancerShell(modelBuilder);
		Solution baselineSolution = shell.createDefaultSolution();
		TotalCoverageMeasure target = new TotalCoverageMeasure((YcBalancerProblemData)shell.getProblemData());
		TestCase.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// The bound is the sum of both sources: 5.0 + 5.0 = 10.0, and the default solution is
		// expected to reach all of it.
		TestCase.assertEquals(10.0d, target.getSuggestedUpperBound(), 0.0d);
		TestCase.assertEquals(10.0d, target.evaluate(baselineSolution), 0.0d);
	}

}
