/*
 * Runs small yard scenarios through the yard-crane balancer search and checks which block each
 * crane is assigned to in each demand time frame. Most tests fill a YcBalancerModelBuilder with
 * cranes (capacity and start position) and demand sources (amount, time frame, target block). They
 * then turn it into problem data and a RISE test shell, and may first assert that the objective
 * measure under test carries weight. Next they run the search and read each crane's decision
 * variable from the best solution. The first test instead runs the full solve strategy and reads
 * aggregated results, so the builder must be complete before either step.
 */
package com.talbero.control.portal.optimization.ycbalancer;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemSetup;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.BlockChangeCountMeasure;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.BlocksWithCoverageMeasure;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.LaneAbandonmentMeasure;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.LaneChangeCountMeasure;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.LatenessWeightedCoverageMeasure;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Gets the balancer helpers (problem data creation, shell creation, search and solve-strategy
 * runners) from YcBalancerMixin and the test environment from BaseN4Test.
 */
public class YcBalancerScenariosSaTestSuite extends BaseN4Test implements YcBalancerMixin {

	/**
	 * With equal work in both blocks, the crane should stay where it already is rather than move.
	 */
	@Test
	public void testStayPutWithWork() {
		// Uses transtainer blocks, unlike the RTG-lane yard the other tests use.
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoTranstainerBlocks());
		// The start position is a single stack inside A1, not the whole block, so the test also
		// covers turning a stack position into a block assignment.
		builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// Both demand sources are 10 yard moves in the last time frame, so neither block has more
		// work and the only difference left is the crane's start position.
		builder.createDemandSource(10).withTimeFrame(DemandTimeFrame.lastTimeFrame())
		       .withMoveKind(WiMoveKindEnum.YardMove).distributeToRange(builder.block("A1"));
		builder.createDemandSource(10).withTimeFrame(DemandTimeFrame.lastTimeFrame())
		       .withMoveKind(WiMoveKindEnum.YardMove).distributeToRange(builder.block("A2"));

		// Unlike the other tests, this runs the full solve strategy, and the recommended solution
		// is read from the builder only after assertSuccess has passed.
		runYcBalancerSolveStrategy(builder).assertSuccess();
		YcBalancerResults results =
				(YcBalancerResults) builder.getRecommendedSolution().getResults();

		// Cranes are counted per block for a single frame, so 1 in A1 and 0 in A2 means the one
		// crane stayed put.
		Assert.assertEquals(1L, results.getCranesInBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.lastTimeFrame()));
		Assert.assertEquals(0L, results.getCranesInBlock(builder.getBalancerBlock("A2"), DemandTimeFrame.lastTimeFrame()));

	}

	/**
	 * A capacity-5 crane is fully used by 5 units in A1 at T0, and one more unit appears in A2 at
	 * T1. The test expects a block change to be worth it for that single unit.
	 */
	@Test
	public void testBlockChangeRecommendedForOneUnitOfCoverage() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(1)
		       .withTimeFrame(DemandTimeFrame.T1)
		       .distributeToRange(builder.block("A2"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		// Checks first that the block-change count measure is weighted. If it were zero, the move
		// would cost nothing and the scenario would not test the trade-off.
		assertNonZeroWeightForMeasure(shell, BlockChangeCountMeasure.KEY);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
		SearchResult r = runSearch(shell);
		// Index 0 of the decision state is the first crane created. The cast relies on the
		// balancer setup holding YcBalancerDv instances.
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		// assertSame compares identity, so the builder must return the same block instance that
		// the search assigns.
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		// Each frame from T1 on is checked, so the crane must not come back to A1 after moving.
		for (DemandTimeFrame t : DemandTimeFrame.T1.andLater()) {
			Assert.assertSame(blockA2, dv.getAssignedBlockAtTime(t));
		}
	}

	/**
	 * Same yard and crane as the previous test, but the single A2 unit is due at T0. The 5 units
	 * in A1 use the whole capacity of 5 at T0, so A2 can only be covered late, from T1.
	 */
	@Test
	public void testBlockChangeRecommendedForOneUnitOfLateCoverage() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(1)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A2"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		// The crane stays in A1 at T0 even though A2 also has demand then, because A1's 5 units
		// fill the capacity of 5.
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		for (DemandTimeFrame t : DemandTimeFrame.T1.andLater()) {
			Assert.assertSame(blockA2, dv.getAssignedBlockAtTime(t));
		}
	}

	/**
	 * The extra unit is in B1, in the other lane, and due at T2, so the test expects a lane change
	 * to be worth one unit of coverage.
	 */
	@Test
	public void testLaneChangeRecommendedForOneUnitOfCoverage() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(1)
		       .withTimeFrame(DemandTimeFrame.T2)
		       .distributeToRange(builder.block("B1"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		// A zero lane-change weight would make the move free, so the result would not show the
		// measure working.
		assertNonZeroWeightForMeasure(shell, LaneChangeCountMeasure.KEY);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		// Only T0 and T2 onward are checked. T1 is left open, so the crane may be between lanes
		// then.
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		for (DemandTimeFrame t : DemandTimeFrame.T2.andLater()) {
			Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(t));
		}
	}

	/**
	 * 200 units in A1 at T0 against a crane capacity of 5 keep A1 busy, and A2's 200 units only
	 * arrive in the last frame. The test expects lateness-weighted coverage to keep the crane in
	 * A1 instead of making a block change.
	 */
	@Test
	public void testBlockChangeVersusLatenessWeightedCoverage() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(200)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(200)
		       .withTimeFrame(DemandTimeFrame.lastTimeFrame())
		       .distributeToRange(builder.block("A2"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		// This measure must carry weight, or staying in A1 would not be the result of weighing
		// lateness.
		assertNonZeroWeightForMeasure(shell, LatenessWeightedCoverageMeasure.KEY);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		// VALUES covers every time frame, so any move to A2, even in the last frame, fails the
		// test.
		for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
			Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(t));
		}
	}

	/**
	 * Same as the previous scenario but the late demand is in B2, in the other lane. The crane is
	 * again expected to stay in A1 for every frame.
	 */
	@Test
	public void testLaneChangeVersusLatenessWeightedCoverage() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(200)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(200)
		       .withTimeFrame(DemandTimeFrame.lastTimeFrame())
		       .distributeToRange(builder.block("B2"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		assertNonZeroWeightForMeasure(shell, LatenessWeightedCoverageMeasure.KEY);

		YcBalancerProblemSetup setup = (YcBalancerProblemSetup) shell.getProblemSetup();
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
			Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(t));
		}
	}

	/**
	 * Two capacity-5 cranes start in A1 and B1, and both A1 and A2 have 200 units at T0. The test
	 * expects the blocks-with-coverage measure to spread the cranes so that both blocks get one.
	 */
	@Test
	public void testDistributeCranesUsingBlocksWithWorkAndOneCraneMeasure() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("B1"));
		builder.createDemandSource(200)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(200)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A2"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		// Without weight on this measure, putting both cranes in A1 would score no worse than
		// covering both blocks.
		assertNonZeroWeightForMeasure(shell, BlocksWithCoverageMeasure.KEY);

		YcBalancerProblemSetup setup = (YcBalancerProblemSetup) shell.getProblemSetup();
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockA2 = builder.getBalancerBlock("A2");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		// The first crane already sits in A1 and is expected to stay there in every frame.
		for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
			Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(t));
		}

		// Index 1 is the second crane, the one created at B1. Its T0 frame is not checked, and
		// from T1 on it must be in A2.
		YcBalancerDv dv1 = (YcBalancerDv) r.getBestSolution().getDecisionState().get(1);
		for (DemandTimeFrame t : DemandTimeFrame.T1.andLater()) {
			Assert.assertSame(blockA2, dv1.getAssignedBlockAtTime(t));
		}
	}

	/**
	 * 6 units in A1 at T0 leave 1 unit over the capacity of 5, and 5 units wait in B1 from T1. The
	 * test expects the crane to finish A1 before it leaves the lane for B1.
	 */
	@Test
	public void testLaneAbandonment() throws Exception {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(6)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T1)
		       .distributeToRange(builder.block("B1"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);

		// The lane-abandonment measure must carry weight for the expected leave-and-arrive pattern
		// to come from it.
		assertNonZeroWeightForMeasure(shell, LaneAbandonmentMeasure.KEY);

		YcBalancerProblemSetup setup = (YcBalancerProblemSetup) shell.getProblemSetup();
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		// A1 at T0 and T1 covers the 6 units: 5 at T0 and the last 1 at T1.
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T1));
		// A null block at T2 means the crane has no block assignment in that frame, between
		// leaving lane A and reaching B1.
		Assert.assertNull(dv.getAssignedBlockAtTime(DemandTimeFrame.T2));
		// The crane is expected in B1 at T3, one frame after the unassigned T2.
		Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(DemandTimeFrame.T3));
	}

	/**
	 * The evaluation:
	 * <p>Time frame T0: 5 units demand in A1, A1 -> A1. </p>
	 * <p>Time frame T2: 5 units demand in B1, A1 -> B1. </p>
	 * <p>Time frame T4: 5 units demand in A1, B1 -> A1. </p>
	 */
	@Test
	public void testSingleCraneDemandInMultipleLanes_v1() throws Exception {
		// The crane has to make a round trip: A1, then B1 for the T2 demand, then back to A1 for
		// the T4 demand. Each demand of 5 exactly fills the crane's capacity of 5.
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T2)
		       .distributeToRange(builder.block("B1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T4)
		       .distributeToRange(builder.block("A1"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		// Only T0, T2 and T4 are checked, so the search may place the crane anywhere, or nowhere,
		// in the frames between.
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(DemandTimeFrame.T2));
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T4));
	}

	/**
	 * The evaluation:
	 * <p>Time frame T0: 5 units demand in A1, A1 -> A1. </p>
	 * <p>Time frame T2: 5 units demand in B1, A1 -> B1. </p>
	 * <p>Time frame T5: 5 units demand in A1, B1 -> A1. </p>
	 */
	@Ignore("this test needs to wait for ARGO-212131")
	public void testSingleCraneDemandInMultipleLanes_v2() throws Exception {
		// Same as v1, but the return demand in A1 is at T5, leaving more frames in B1. Because of
		// the Ignore annotation this is not run.
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T2)
		       .distributeToRange(builder.block("B1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T5)
		       .distributeToRange(builder.block("A1"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(DemandTimeFrame.T2));
		// Besides the three demand frames, this also expects the crane to still be in B1 at T3,
		// the frame after its B1 work.
		Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(DemandTimeFrame.T3));
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T5));
	}

	/**
	 * The evaluation:
	 * <p>Time frame T0: 5 units demand in A1, A1 -> A1. </p>
	 * <p>Time frame T2: 5 units demand in B1, A1 -> B1. </p>
	 * <p>Time frame T3: 5 units demand in B1, B1 -> B1. </p>
	 * <p>Time frame T5: 5 units demand in A1, B1 -> A1. </p>
	 */
	@Test
	public void testSingleCraneDemandInMultipleLanes_v3() throws Exception {
		// Like v2, but a second demand of 5 in B1 at T3 gives the crane work in B1 at both T2 and
		// T3 before it goes back to A1 at T5.
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		builder.createCrane()
		       .withCapacity(5)
		       .withLastKnownPosition(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T0)
		       .distributeToRange(builder.block("A1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T2)
		       .distributeToRange(builder.block("B1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T3)
		       .distributeToRange(builder.block("B1"));
		builder.createDemandSource(5)
		       .withTimeFrame(DemandTimeFrame.T5)
		       .distributeToRange(builder.block("A1"));
		YcBalancerProblemData data = createYcBalancerProblemData(builder);
		RiseTestShell shell = createYcBalancerShell(data);
		IYcBalancerBlock blockA1 = builder.getBalancerBlock("A1");
		IYcBalancerBlock blockB1 = builder.getBalancerBlock("B1");
		SearchResult r = runSearch(shell);
		YcBalancerDv dv = (YcBalancerDv) r.getBestSolution().getDecisionState().get(0);
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
		Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(DemandTimeFrame.T2));
		// B1 at T3 is expected here because of the T3 demand itself, not just because the crane
		// has not left yet.
		Assert.assertSame(blockB1, dv.getAssignedBlockAtTime(DemandTimeFrame.T3));
		Assert.assertSame(blockA1, dv.getAssignedBlockAtTime(DemandTimeFrame.T5));
	}


	/*****************************************************/
	/*                 Utility methods                   */
	/*****************************************************/

	void assertNonZeroWeightForMeasure(RiseTestShell inShell, TypedKey<?> inMeasureKey) {
		// Finds the measure's objective node by the key's name, so the node name in the objective
		// must match TypedKey.getName().
		YcBalancerProblemSetup setup = (YcBalancerProblemSetup) inShell.getProblemSetup();
		String message = "expecting a non-zero weight for: " + inMeasureKey.getName();
		// A delta of 0.0 makes this an exact comparison, so any nonzero cumulative weight passes,
		// even a tiny or negative one.
		Assert.assertNotEquals(message, 0.0,
				setup.getObjective().getNode(inMeasureKey.getName()).getCumulativeWeight(), 0.0);
	}
}
