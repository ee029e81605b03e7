/*
 * Builds small yard-crane scheduling scenarios with RtgModelBuilder, runs the RISE search on each,
 * and asserts which crane and time slot the best solution gives to particular moves. Each test
 * follows the same path: the builder creates cranes, moves and precedences, then either an
 * inherited helper turns it into a RiseTestShell or the test builds YardCraneProblemData, tunes a
 * YardCraneBalancedObjective and wraps both in a YardCraneProblemSetup. The SearchResult's best
 * Solution yields the CraneAssignmentDv at decision-state position 0 and the YardCraneResults
 * metrics. Tests that call shuffleMovesList look moves up by getIndex(), so their outcome does not
 * rest on list order.
 */
package com.talbero.control.portal.optimization.rtg.rise;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneMetrics;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.objective.ObjectiveEvaluator;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Basic yard crane optimization scenarios solved with SA.
 */
public class YardCraneOptimizationBasicScenariosSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

	/**
	 * JUnit runs this before every test. It raises the logger for the optimization package to
	 * DEBUG so that package's debug output appears during each search.
	 */
	@Before
	public void configureLogs() {
		_loggers.setLevel("com.talbero.optimization.rise", Level.DEBUG);
	}

	/**
	 * Two cranes start at rows 1 and 5 of block A1, and each move starts at one of those rows.
	 * isAssigned takes a move index, a crane index and a time slot, as the tests that pass
	 * getIndex() values show. The expected result puts move 0 on crane 0 and move 1 on crane 1,
	 * both in slot 0, so neither crane travels first.
	 */
	@Test
	public void testTwoCranesTakeClosestMove() throws Exception {
		// The lane-A builder supplies blocks A1 and A2 and the transfer areas T1 and T2 used
		// below. Cranes and moves are numbered in creation order, which the fixed indices in the
		// assertions rely on.
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 5, 1));

		rmb.createIntrastackMove().from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("A1", 1, 2, 1));
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 5, 1, 1)).to(rmb.coordinate("A1", 5, 2, 1));

		// Most tests repeat this trio: build a shell from the builder, run the search, and pass
		// the shell and result to writeHtmlFile. All three helpers are inherited, because none is
		// declared in this class.
		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		// The best solution keeps the crane assignment as the first entry of its decision state,
		// so every test reads position 0 and casts it.
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		Assert.assertTrue(dv.isAssigned(0, 0, 0));
		Assert.assertTrue(dv.isAssigned(1, 1, 0));
	}

	/**
	 * Checks that a precedence constraint survives the search on four inbound moves with one added
	 * crane.
	 */
	@Test
	public void testPrecedence() {
		RtgModelBuilder rmb = RtgModelFactory.createInboundMoves(4);
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));
		// addPrecedence(a, b) means a must come before b. Here move 1 must get an earlier slot
		// than move 0, even though it was created later.
		rmb.addPrecedence(rmb.move(1), rmb.move(0));

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// The comparison is strict, so a tie in time slots fails the test just as a reversed order
		// does.
		Assert.assertTrue("precedence was not preserved", dv.getAssignment(1).getAssignedTimeSlot() < dv.getAssignment(0).getAssignedTimeSlot());
	}

	/**
	 * Checks that vessel loads follow the EMT-based preferred sequence and that the one job in
	 * block A2 goes to the crane parked there.
	 */
	@Test
	public void testEmtSort() throws Exception {
		// createOutboundMoves(4) gives four moves plus at least the crane reached through crane(0)
		// below. The move added in block A2 therefore becomes move 4.
		RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(4);

		// Put crane[0] at the start of block A1 and add a second crane at the start of block A2.
		builder.crane(0).withLastKnownPosition(builder.stack("A1", 1, 1));
		// This is crane 1, parked at the first row of block A2.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));

		// Add a single move in block A2; it is expected to land on crane[1].
		builder.createOutboundMove().from(builder.stack("A2", 1, 1)).to(builder.stack("T2", 1, 1)).withTruckArrivedAt(
				builder.stack("T2", 1, 1));

		// Give the moves increasing EMTs so that builder.move(0) has the lowest EMT
		builder.move(0).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(1));
		// EMTs are stored in milliseconds. TimeUnit.MINUTES.toMillis(1) is 60000, so moves 0 to 4
		// get 60000, 120000, 180000, 240000 and 300000 ms.
		builder.move(1).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(2));
		builder.move(2).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(3));
		builder.move(3).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(4));
		// Move 4, the A2 job, has the latest EMT at 300000 ms. The test still expects crane 1 to
		// take it, because that crane sits in A2.
		builder.move(4).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(5));

		// Set the move kinds to vessel load
		builder.moveStream().forEach(m -> m.setWiMoveKind(WiMoveKindEnum.VeslLoad));

		// Every move is now a vessel load. The preferred sequence read below is fetched by its
		// exact name, so its name and this string must match.
		RiseTestShell shell = createTestShell(builder);
		SearchResult searchResult = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Move 0, with the earliest EMT, starts crane 0's schedule, and move 1 starts crane 1's
		// schedule.
		Assert.assertTrue(dv.isAssigned(0, 0, 0));
		Assert.assertTrue(dv.isAssigned(1, 1, 0));

		YardCraneProblemData pd = (YardCraneProblemData) shell.getProblemData();
		// getIndex() maps the named sequence to its position in the results' sequence metrics.
		int seqIndex = pd.getPreferredSequences().get("order vessel loads by emt").getIndex();

		YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
		// A maximum sequence violation of 0 is required, so the best solution may not break the
		// EMT sequence anywhere.
		Assert.assertEquals(0, results.getSequenceMetrics(seqIndex).getMaxSequenceViolation());
		Assert.assertEquals("the job in block A2 is assigned incorrectly", 1, dv.getAssignment(4).getAssignedCrane());
	}

	/**
	 * Eight moves, four per block in A1 and A2, with two cranes starting next to each other in A1.
	 * The test expects an even 4/4 split with one crane per block.
	 */
	@Test
	public void testCraneDistributionAcrossBlocks() throws Exception {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));
		// Crane 1 starts one row past crane 0, at A1 row 2.
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 2, 1));

		// Eight jobs are equally distributed across blocks A1 and A2. We check that the cranes process an equal
		// number.
		for (int i = 2; i < 6; i++) {
			// Each pass of the loop (i = 2..5) makes an A1 move and then an A2 move. A1 moves get
			// even indices 0, 2, 4, 6 (rows 2 to 5), and A2 moves get odd indices 1, 3, 5, 7.
			rmb.createIntrastackMove().from(rmb.coordinate("A1", i, 1, 1)).to(rmb.coordinate("A1", i, 2, 1));
			rmb.createIntrastackMove().from(rmb.coordinate("A2", i, 1, 1)).to(rmb.coordinate("A2", i, 2, 1));
		}

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		YardCraneResults result = (YardCraneResults) searchResult.getBestSolution().getResults();
		// The two counts add up to all eight moves, so no move may stay unassigned.
		Assert.assertEquals("unexpected number of jobs on crane[0]", 4, result.getCraneMetrics(0).getAssignedJobCount());
		Assert.assertEquals("unexpected number of jobs on crane[1]", 4, result.getCraneMetrics(1).getAssignedJobCount());

		// We expect crane[0] to do the even-indexed moves and crane[1] the odd-indexed moves.
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Crane 0 works the A1 moves in row order. Move 0 at row 2 goes in slot 0, then rows 3, 4
		// and 5 go in slots 1 to 3.
		Assert.assertTrue("something prevents the search from assigning first job correctly", dv.isAssigned(0, 0, 0));
		Assert.assertTrue(dv.isAssigned(2, 0, 1));
		Assert.assertTrue(dv.isAssigned(4, 0, 2));
		Assert.assertTrue(dv.isAssigned(6, 0, 3));

		// Crane 1 takes the A2 moves in the same row order, also in slots 0 to 3.
		Assert.assertTrue(dv.isAssigned(1, 1, 0));
		Assert.assertTrue(dv.isAssigned(3, 1, 1));
		Assert.assertTrue(dv.isAssigned(5, 1, 2));
		Assert.assertTrue(dv.isAssigned(7, 1, 3));
	}

	/**
	 * Three cranes start on rows 1, 2 and 3 of A1, with a larger minimum crane distance. Nine
	 * moves are split evenly as three per crane, in consecutive row order.
	 */
	@Test
	public void testCraneDistributionThreeCranes() throws Exception {
		// Like the previous, but with three cranes, five jobs in block A1 and four jobs in block A2.
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 2, 1));
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 3, 1));
		// The safe distance is stored on the model through putValue. The search must then keep the
		// three cranes that far apart when it splits the work.
		rmb.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, 1400L); // keep the cranes far away from each other!

		// Nine jobs across blocks A1 and A2; each crane should get three of them.
		for (int i = 2; i < 7; i++) {
			// The first loop runs i = 2..6 and creates five A1 moves, indices 0 to 4, for rows 2
			// to 6.
			rmb.createIntrastackMove().from(rmb.coordinate("A1", i, 1, 1)).to(rmb.coordinate("A1", i, 2, 1));
		}
		for (int i = 2; i < 6; i++) {
			// The second loop runs i = 2..5 and creates four A2 moves, indices 5 to 8, for rows 2
			// to 5.
			rmb.createIntrastackMove().from(rmb.coordinate("A2", i, 1, 1)).to(rmb.coordinate("A2", i, 2, 1));
		}

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Crane 0 takes A1 rows 2 to 4 (moves 0 to 2).
		Assert.assertTrue(dv.isAssigned(0, 0, 0));
		Assert.assertTrue(dv.isAssigned(1, 0, 1));
		Assert.assertTrue(dv.isAssigned(2, 0, 2));

		// Crane 1 takes A1 rows 5 and 6 (moves 3 and 4) and then A2 row 2 (move 5), so it crosses
		// from A1 into A2.
		Assert.assertTrue(dv.isAssigned(3, 1, 0));
		Assert.assertTrue(dv.isAssigned(4, 1, 1));
		Assert.assertTrue(dv.isAssigned(5, 1, 2));

		// Crane 2 takes A2 rows 3 to 5 (moves 6 to 8). Each crane ends up with three jobs in slots
		// 0 to 2.
		Assert.assertTrue(dv.isAssigned(6, 2, 0));
		Assert.assertTrue(dv.isAssigned(7, 2, 1));
		Assert.assertTrue(dv.isAssigned(8, 2, 2));
	}

	/**
	 * Two cranes with overlapping CHE ranges in A1. Each move can only be finished by one crane,
	 * and the two moves start in the same row, so they cannot share a time slot.
	 */
	@Test
	public void testCheRangeIsObserved() {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		// Crane 0 is not set to cover the lane. Its only range is the one added here, rows 1 to 6
		// of A1.
		IRtgCrane crane0 = rmb.createCrane().withLastKnownPosition(rmb.stack("A1", 1, 1));
		crane0.getCheRanges().add(rmb.rows("A1", 1, 6));

		IRtgCrane crane1 = rmb.createCrane().withLastKnownPosition(rmb.stack("A1", 7, 1));
		// Crane 1's range is rows 4 to 10, which overlaps crane 0's range on rows 4 to 6.
		crane1.getCheRanges().add(rmb.rows("A1", 4, 10));

		// Add a couple jobs
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 5, 1, 1)).to(rmb.coordinate("A1", 3, 1, 1));
		// Move 1 ends at row 8, outside crane 0's rows 1 to 6. Move 0 ends at row 3, outside crane
		// 1's rows 4 to 10. So move 0 fits only crane 0 and move 1 fits only crane 1.
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 5, 2, 1)).to(rmb.coordinate("A1", 8, 1, 1));

		RiseTestShell shell = createTestShell(rmb);

		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		// The best score should process move0 with crane[0] and move1 with crane[1]
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		Assert.assertEquals("unexpected crane for move0", 0, dv.getAssignment(0).getAssignedCrane());
		Assert.assertEquals("unexpected crane for move1", 1, dv.getAssignment(1).getAssignedCrane());

		// Both moves start in row 5 (third coordinate 1 and 2). Working them in the same slot
		// would put both cranes in that row at once, so the slots must differ.
		Assert.assertNotEquals("cannot do jobs in the same timeslot", dv.getAssignment(0).getAssignedTimeSlot(), dv.getAssignment(1).getAssignedTimeSlot());
	}

	/**
	 * Five cranes fill rows 1 to 5 of A1, and one move runs from row 2 to row 6. The test checks
	 * which crane takes the move and how many cranes must step aside.
	 */
	@Test
	public void testManyCranesInOneBlock() throws Exception {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();

		// There are five cranes in block A1, crane[i] at row i + 1.
		for (int i = 1; i <= 5; i++) {
			// For i = 1..5 the loop creates crane i-1 at row i, so crane 1 stands on row 2, where
			// the move starts.
			rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", i, 1));
		}

		// Add a single intrastack move from row 2 to row 6.
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 2, 1, 1)).to(rmb.coordinate("A1", 6, 1, 1));

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		// For now, we expect crane[1] to do the move
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// Crane 1 is expected to take the move in slot 0, because the move starts at its own row.
		Assert.assertTrue("unexpected assignment", dv.isAssigned(0, 1, 0));

		YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
		// Repositions are summed over every crane's metrics, not over one crane only.
		int repositionCount = 0;
		for (YardCraneMetrics m : results.getCraneMetrics()) {
			repositionCount += m.getRepositionCount();
		}
		// The expected 3 equals the number of cranes standing between row 2 and row 6: cranes 2, 3
		// and 4 at rows 3, 4 and 5.
		Assert.assertEquals("unexpected number of crane repositions", 3, repositionCount);
	}

	/**
	 * Cranes at opposite ends of A1 each already carry a current move that crosses the other's
	 * path. The move to optimize, at row 5 to 7, must go to crane 1 after its current move, and
	 * the reposition counts are checked.
	 */
	@Test
	public void testCurrentMovesWithPhysicalInterference() throws Exception {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		// Create two cranes at both ends of block A1, each away from the intrastack move at row 5
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));
		// Crane 1 starts at row 10, the far end from crane 0 at row 1.
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 10, 1));

		// The intrastack move to optimize
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 5, 2, 1)).to(rmb.coordinate("A1", 7, 2, 1));

		// Create current moves for each crane, so that the cranes cross each other's paths.
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("A1", 6, 1, 1))
				.asCurrentMoveForCrane(rmb.crane(0));
		// Crane 0's current move goes from row 1 to row 6 and crane 1's goes from row 10 to row 4,
		// so each ends past the other's finishing row. The optimized move was created first, so it
		// is move 0.
		rmb.createIntrastackMove().from(rmb.coordinate("A1", 10, 1, 1)).to(rmb.coordinate("A1", 4, 1, 1))
				.asCurrentMoveForCrane(rmb.crane(1));

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		// We expect move0 on crane[1], after its current move.
		Solution solution = searchResult.getBestSolution();
		CraneAssignmentDv dv = (CraneAssignmentDv) solution.getDecisionState().get(0);
		// Slot 1 rather than 0 places move 0 on crane 1 after the current move the builder
		// attached to that crane.
		Assert.assertTrue(dv.isAssigned(0, 1, 1));

		YardCraneResults results = (YardCraneResults) solution.getResults();
		// crane[0] repositions once, crane[1] not at all.
		Assert.assertEquals("unexpected reposition count for crane[0]", 1, results.getCraneMetrics(0).getRepositionCount());
		Assert.assertEquals("unexpected reposition count for crane[1]", 0, results.getCraneMetrics(1).getRepositionCount());
	}

	// ----- Truck-dependent tests --------------------------------------------------------------------------------

	@Test
	public void testTruckReadyForTransfer() throws Exception {
		// Two outbound moves leave A1 row 1 (third coordinate 1 and 2). The truck at T1 row 1 is
		// ready for transfer and the truck at T1 row 10 is not. The ready one must get slot 0.
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();

		// Create one crane covering block A1
		rmb.createCrane().coveringEntireBlock("A1").withLastKnownPosition(rmb.stack("A1", 1, 1));

		// One truck has arrived at row 1 and is ready for transfer.
		IRtgMove arrivedAtRow1 = rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(rmb.stack("T1", 1, 1));

		// One truck has arrived at row 10 but is not ready for transfer.
		IRtgMove arrivedAtHighRow = rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 2, 1)).to(rmb.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(rmb.stack("T1", 10, 1));

		// Both readiness flags are set explicitly after the moves are built, so the test does not
		// depend on the builder's default.
		arrivedAtHighRow.setTruckReadyForTransfer(false);
		arrivedAtRow1.setTruckReadyForTransfer(true);

		// We must shuffle so that the test doesn't depend on iteration order.
		rmb.shuffleMovesList();

		// After shuffling, the moves are read back through getIndex() on the saved move objects,
		// never through fixed numbers.
		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// We should schedule arrivedAtRow1 first
		int phase = dv.getAssignment(arrivedAtRow1.getIndex()).getAssignedTimeSlot();
		// Slot 0 is the first slot of the single crane covering block A1.
		Assert.assertEquals("unexpected assignment", 0, phase);
	}

	/**
	 * Two moves with the same source, target and arrived truck differ only in the priority mark.
	 * The marked one must get slot 0.
	 */
	@Test
	public void testPriorityFetch() throws Exception {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();

		// Create one crane covering block A1
		rmb.createCrane().coveringEntireBlock("A1").withLastKnownPosition(rmb.stack("A1", 1, 1));

		// Two identical moves with arrived trucks, but only the first one is marked for priority.
		IRtgMove arrivedAtHighRow = rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(rmb.stack("T1", 1, 1)).withMarkedForPriority();
		// This second move repeats the first without withMarkedForPriority, so priority is the
		// only thing that tells them apart.
		rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(rmb.stack("T1", 1, 1));

		// We must shuffle so that the test doesn't depend on iteration order.
		rmb.shuffleMovesList();

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		writeHtmlFile(shell, searchResult);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// We should schedule the priority move first
		int phase = dv.getAssignment(arrivedAtHighRow.getIndex()).getAssignedTimeSlot();
		Assert.assertEquals("unexpected assignment", 0, phase);
	}

	// ----- Soft token tests -------------------------------------------------------------------------------------

	@Test
	public void testUnbalancedMoveTypes() {
		// One crane faces nine vessel loads and a single delivery. The test only checks that the
		// delivery is not placed first.
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));

		// Add nine vessel loads and a single delivery. The vessel loads should be favored over the odd delivery.
		for (int block = 1; block <= 3; block++) {
			// Despite its name, the outer variable block gives the row (1 to 3) and the inner
			// variable move gives the third coordinate (1 to 3). That makes nine loads, all in
			// block A1.
			for (int move = 1; move <= 3; move++) {
				rmb.createOutboundMove().from(rmb.coordinate("A1", block, move, 1)).to(rmb.coordinate("T1", block, 1, 1))
						.withMoveKind(WiMoveKindEnum.VeslLoad);
			}
		}
		// The delivery starts at row 2, third coordinate 4, in the middle of the loads, so
		// distance alone does not push it to the end.
		IRtgMove rareMove = rmb.createOutboundMove().from(rmb.coordinate("A1", 2, 4, 1)).to(rmb.coordinate("T1", 2, 1, 1))
				.withMoveKind(WiMoveKindEnum.Delivery);

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);

		int timeslot = dv.getAssignment(rareMove.getIndex()).getAssignedTimeSlot();

		// We expect at least one move to be scheduled before the rare one
		Assert.assertNotEquals("Delivery move should be after vessel loads", 0, timeslot);
	}

	/**
	 * One nearby delivery and a stacked pair of deliveries farther away. The close one goes first,
	 * then the pair top before bottom.
	 */
	@Test
	public void testPrecedingMovesInPrioritySet() {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();
		// The crane starts at row 1. The close move at row 5 is 4 rows away and the pair at row 9
		// is 8 rows away.
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));

		// Identical delivery moves, so we can check if the *close* one gets done first
		IRtgMove closeMove = rmb.createOutboundMove().from(rmb.coordinate("A1", 5, 1, 1)).to(rmb.coordinate("T1", 5, 1, 1))
				.withMoveKind(WiMoveKindEnum.Delivery);

		// Create a pair of stacked delivery moves, so that the top one must be done first
		IRtgMove farBottom = rmb.createOutboundMove().from(rmb.coordinate("A1", 9, 1, 1)).to(rmb.coordinate("T1", 9, 1, 1))
				.withMoveKind(WiMoveKindEnum.Delivery);
		// farTop sits at tier 2 directly above farBottom at tier 1 in the same stack of row 9.
		IRtgMove farTop = rmb.createOutboundMove().from(rmb.coordinate("A1", 9, 1, 2)).to(rmb.coordinate("T1", 9, 1, 1))
				.withMoveKind(WiMoveKindEnum.Delivery);
		// farTop must come before farBottom, the same rule a container stacked on top imposes.
		rmb.addPrecedence(farTop, farBottom);

		RiseTestShell shell = createTestShell(rmb);
		SearchResult searchResult = runSearch(shell);
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);

		int closeTime = dv.getAssignment(closeMove.getIndex()).getAssignedTimeSlot();
		// The expected order 0, 1, 2 means the crane drives out in one direction: row 5, then row
		// 9 twice, top first.
		Assert.assertEquals("Closer move of identical set should be done first", 0, closeTime);

		int farTopTime = dv.getAssignment(farTop.getIndex()).getAssignedTimeSlot();
		Assert.assertEquals("Top move of far pair should be done second", 1, farTopTime);

		int farBottomTime = dv.getAssignment(farBottom.getIndex()).getAssignedTimeSlot();
		Assert.assertEquals("Bottom move of far pair should be done last", 2, farBottomTime);
	}

	/**
	 * Twenty vessel discharges into two blocks with staggered EMTs, scored with custom node
	 * weights. The discharge EMT sequence must contain 16 jobs and must not be violated.
	 */
	@Test
	public void testDischargeEmtSequencing() throws Exception {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// Add one crane at the start of each block.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 1, 1, 1));
		// This crane starts at the first row of block A2. The crane created just before it starts
		// at A1.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A2", 1, 1, 1));

		for (int i = 1; i <= 10; i++) {

			// Each pass creates an A1 discharge from T1 row i to A1 row i with EMT now plus i
			// minutes, so A1 EMTs run from 1 to 10 minutes.
			RtgModelBuilder.RtgMoveBuilder move1 = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
			                                              .withEmt(builder.nowPlus(i, TimeUnit.MINUTES)).from(builder.coordinate("T1", i, 1, 1))
			                                              .to(builder.coordinate("A1", i, 1, 1));

			// The first four discharges into block A1 have an arrived truck
			if (i < 5) {
				// Only passes i = 1..4 get an arrived truck, placed at the move's own
				// transfer-zone coordinate.
				move1.withTruckArrivedAt(move1.getTransferZoneCoordinate());
			}

			// The A2 discharge gets EMT now plus i+7 minutes, giving 8 to 17 minutes. This
			// overlaps the A1 EMTs on 8 to 10 minutes. The long literal 7L keeps the argument
			// long.
			builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch)
			       .withEmt(builder.nowPlus(i + 7L, TimeUnit.MINUTES)).from(builder.coordinate("T2", i, 1, 1))
			       .to(builder.coordinate("A2", i, 1, 1));
		}

		// The problem data and setup are built directly instead of through createTestShell, so the
		// objective can be reweighted before the shell exists.
		YardCraneProblemData pd = createProblemData(builder);
		YardCraneProblemSetup setup = new YardCraneProblemSetup(pd);
		// The weights below are set on the objective obtained from this setup, and then the shell
		// is built from that same setup.
		YardCraneBalancedObjective objective = setup.getYardCraneObjective();

		// getNode looks nodes up by their display name, so each string must match a name in the
		// objective hierarchy exactly.
		objective.getNode("terminal operations").setRelativeWeight(60);
		objective.getNode("yard crane efficiency").setRelativeWeight(30);
		objective.getNode("avoid changing blocks").setRelativeWeight(20);
		objective.getNode("avoid repositioning idle cranes").setRelativeWeight(30);
		objective.getNode("reduce unladen drives within the block").setRelativeWeight(20);
		objective.getNode("horizontal transport efficiency").setRelativeWeight(10);

		RiseTestShell riseTestShell = new RiseTestShell(setup);
		SearchResult searchResult = runSearch(riseTestShell);

		// The problem data is read back from the shell, which holds the instance the search used.
		pd = (YardCraneProblemData) riseTestShell.getProblemData();
		PreferredSequence preferredSequence = pd.getPreferredSequences().get("order vessel discharges by emt");
		// Twenty discharges are built, four of them with an arrived truck. The expected 16 equals
		// the count of discharges without one.
		Assert.assertEquals("unexpected number of moves in preferred sequence", 16, preferredSequence.getIncludedJobs().length);

		YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
		// The sequence's own index picks its metrics out of the results, and no violation is
		// allowed.
		Assert.assertEquals(0, results.getSequenceMetrics(preferredSequence.getIndex()).getMaxSequenceViolation());
	}


	/**
	 * Three yard moves from row 1 of A1 with no truck, a dispatched truck and an arrived truck.
	 * The arrived truck must come first, then the dispatched one, then the one without a truck.
	 */
	@Test
	public void testArrivedTrucksFavoredOverDispatchedTrucks() throws Exception {

		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();

		// Create one crane covering the lane
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));

		// create three yard-moves: one without a truck, one with a dispatched truck and one for an arrived truck.
		// the move to the arrived truck should be done first, then the move for the dispatched truck
		// and then the remaining yard move.
		IRtgMove move0 = rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("T1", 1, 1, 1))
		                    .withMoveKind(WiMoveKindEnum.YardMove);
		// move1's truck is in transit, which makes it the middle case.
		IRtgMove move1 = rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 2, 1)).to(rmb.coordinate("T1", 1, 1, 1))
		                    .withMoveKind(WiMoveKindEnum.YardMove).withTruckInTransit();
		// move2's truck has already arrived at T1 row 1, the target of all three moves.
		IRtgMove move2 = rmb.createOutboundMove().from(rmb.coordinate("A1", 1, 3, 1)).to(rmb.coordinate("T1", 1, 1, 1))
		                    .withMoveKind(WiMoveKindEnum.YardMove).withTruckArrivedAt(rmb.coordinate("T1", 1, 1, 1));

		// The shuffle changes list order only. The assertions use each move's getIndex().
		rmb.shuffleMovesList();

		RiseTestShell shell = createTestShell(rmb);

		SearchResult result = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		// The expected slots reverse the creation order: move0 in slot 2, move1 in slot 1, move2
		// in slot 0.
		Assert.assertEquals(2, dv.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals(1, dv.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals(0, dv.getAssignment(move2.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * One crane handles four vessel loads in EMT order plus a rehandle sitting on top of the last
	 * load. The rehandle must fall right before that load, not earlier in the schedule.
	 */
	@Test
	public void testRehandleScheduledInWrongSlot() throws Exception {
		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();

		// Create one crane covering the lane
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 5, 1));

		// Four vessel loads in EMT order, two of them with arrived trucks ready for transfer.
		IRtgMove move0 = rmb.createOutboundMove().from(rmb.coordinate("A1", 7, 1, 1)).to(rmb.coordinate("T1", 7, 1, 1))
				.withTruckArrivedAt(rmb.coordinate("T1", 7, 1, 1)).withEmt(rmb.nowPlus(1, TimeUnit.MINUTES)).withMoveKind(WiMoveKindEnum.VeslLoad);

		// move1 is in block A2 with a truck in transit and an EMT of 2 minutes.
		IRtgMove move1 = rmb.createOutboundMove().from(rmb.coordinate("A2", 1, 1, 1)).to(rmb.coordinate("T2", 1, 1, 1))
				.withEmt(rmb.nowPlus(2, TimeUnit.MINUTES)).withTruckInTransit().withMoveKind(WiMoveKindEnum.VeslLoad);

		// move2 is in A2 with an arrived truck and an EMT of 3 minutes.
		IRtgMove move2 = rmb.createOutboundMove().from(rmb.coordinate("A2", 5, 1, 1)).to(rmb.coordinate("T2", 5, 1, 1))
				.withTruckArrivedAt(rmb.coordinate("T2", 5, 1, 1))
				.withEmt(rmb.nowPlus(3, TimeUnit.MINUTES)).withMoveKind(WiMoveKindEnum.VeslLoad);

		// move3 has the latest EMT, 4 minutes, and starts at A1 row 2 tier 1, under the rehandle.
		IRtgMove move3 = rmb.createOutboundMove().from(rmb.coordinate("A1", 2, 1, 1)).to(rmb.coordinate("T1", 2, 1, 1))
				.withEmt(rmb.nowPlus(4, TimeUnit.MINUTES)).withTruckInTransit().withMoveKind(WiMoveKindEnum.VeslLoad);

		// The rehandle sits on top of move3 and must be done before it
		IRtgMove rehandle = rmb.createIntrastackMove().from(rmb.coordinate("A1", 2, 1, 2)).to(rmb.coordinate("A1", 2, 2, 1))
				.withMoveKind(WiMoveKindEnum.YardMove);

		// Only move0 and move2 are marked ready for transfer, matching the two moves built with
		// arrived trucks.
		move0.setTruckReadyForTransfer(true);
		move2.setTruckReadyForTransfer(true);

		// This overload also takes a label for the precedence.
		rmb.addPrecedence(rehandle, move3, "rehandle");

		// The moves are shuffled so the result cannot depend on the order they were created in.
		rmb.shuffleMovesList();

		RiseTestShell shell = createTestShell(rmb);

		SearchResult result = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		// The expected slots 0, 1, 2 and 4 follow the EMT order 1, 2, 3 and 4 minutes for move0 to
		// move3.
		Assert.assertEquals("unexpected timeslot for: " + move0, 0, dv.getAssignment(move0.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals("unexpected timeslot for: " + move1, 1, dv.getAssignment(move1.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals("unexpected timeslot for: " + move2, 2, dv.getAssignment(move2.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals("unexpected timeslot for: " + move3, 4, dv.getAssignment(move3.getIndex()).getAssignedTimeSlot());

		// The rehandle should be done right before move3
		Assert.assertEquals("unexpected timeslot for: " + rehandle, 3, dv.getAssignment(rehandle.getIndex()).getAssignedTimeSlot());
	}

	/**
	 * Seven deliveries and three cranes at scattered positions in the seven-block lane. The test
	 * pins five of the deliveries to crane and slot; moves 0 and 4 in block 02F are left free.
	 */
	@Test
	public void testCspvObjectiveBalanceArgo238803() throws Exception {
		// The builder is made directly from YardModelFactory.cspvLaneSevenBlocks(). In the calls
		// here, row numbers rise block by block from 02A to 02G.
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());

		// Add seven deliveries in irregular positions
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit().withLength40()
				.from(builder.coordinate("02F", 222, 5, 1));
		// The deliveries only get a source coordinate here. Their indices follow creation order: 0
		// at 02F/222, 1 at 02D/142, 2 at 02D/131, 3 at 02G/256, 4 at 02F/203, 5 at 02C/119, 6 at
		// 02B/79.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit()
				.from(builder.coordinate("02D", 142, 4, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit()
				.from(builder.coordinate("02D", 131, 3, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit()
				.from(builder.coordinate("02G", 256, 3, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit().withLength40()
				.from(builder.coordinate("02F", 203, 5, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit().withLength40()
				.from(builder.coordinate("02C", 119, 3, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit().withLength40()
				.from(builder.coordinate("02B", 79, 4, 1));

		// Add three cranes in irregular positions.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("02F", 224));
		// The cranes are created after the moves and take indices 0, 1 and 2 at 02F row 224, 02D
		// row 162 and 02A row 6.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("02D", 162));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("02A", 6));

		RiseTestShell shell = createTestShell(builder);

		SearchResult result = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		// Crane 0 is expected to do move 6 then move 5, and crane 1 to do move 1 then move 2.
		// Crane 2 is expected to do move 3, in slot 2.
		Assert.assertTrue(dv.isAssigned(6, 0, 0));
		Assert.assertTrue(dv.isAssigned(5, 0, 1));
		Assert.assertTrue(dv.isAssigned(1, 1, 0));
		Assert.assertTrue(dv.isAssigned(2, 1, 1));

		Assert.assertTrue(dv.isAssigned(3, 2, 2));
	}

	/**
	 * One delivery at 02D row 164, with cranes at the two ends of the lane. The crane with the
	 * shorter empty drive must take it.
	 */
	@Test
	public void testLongUnladenDriveBetweenBlocks() throws Exception {
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());

		// One crane at each end of the lane
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("02A", 1, 1));
		// Crane 1 starts at 02G row 259 and crane 0 at 02A row 1.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("02G", 259, 1));

		// The delivery is 164 - 1 = 163 rows from crane 0 but only 259 - 164 = 95 rows from crane
		// 1.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit().withLength40()
				.from(builder.coordinate("02D", 164, 1, 1));

		RiseTestShell shell = createTestShell(builder);

		SearchResult result = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		// The single move, index 0, is expected on crane 1 in slot 0.
		Assert.assertTrue(dv.isAssigned(0, 1, 0));
	}

	// TODO This demo problem can be used to test the first move ready metric when number of dispatched trucks or arrived trucks is > 1 per row/lane
	@Test
	public void testMovePriorityScaling() throws Exception {
		// First checks, outside any search, that one measure scores two hand-built assignments
		// differently. Then checks that the search puts all work on two cranes and clears one 02B
		// stack top down.
		RtgModelBuilder builder = createModelForArgo244090();
		// The array is taken before the shuffle, so move[i] is the i-th move created in the helper
		// and is later resolved through getIndex().
		IRtgMove[] move = builder.getMoves().toArray(new IRtgMove[0]);

		// Shuffle the iteration order so that the test doesn't depend on it
		builder.shuffleMovesList();

		RiseTestShell shell = createTestShell(builder);

		// Build two assignments that differ only in the time slot of move[5] and compare their scores
		CraneAssignmentDv dvA = (CraneAssignmentDv) shell.createDecisionVariable();
		// dvA places moves 7, 4, 2, 0 on crane 0 in slots 0 to 3, and moves 5, 6, 3, 1 on crane 1
		// in slots 1 to 4, leaving crane 1's slot 0 empty.
		dvA.assign(move[7].getIndex(), 0, 0);

		dvA.assign(move[4].getIndex(), 0, 1);
		dvA.assign(move[2].getIndex(), 0, 2);
		dvA.assign(move[0].getIndex(), 0, 3);

		dvA.assign(move[5].getIndex(), 1, 1);
		dvA.assign(move[6].getIndex(), 1, 2);
		dvA.assign(move[3].getIndex(), 1, 3);
		dvA.assign(move[1].getIndex(), 1, 4);


		// The second assignment moves move[5] to the first timeslot
		CraneAssignmentDv dvB = dvA.safeClone();
		// dvB starts as a clone of dvA and puts move[5] into crane 1's slot 0. The two assignments
		// differ only in that move's slot.
		dvB.assign(move[5].getIndex(), 1, 0);


		// Score each individually, just like search would
		Solution solutionA = shell.buildSolution(dvA, new DecisionVariable[0]);
		// Each solution is built with no extra decision variables besides its crane assignment.
		Solution solutionB = shell.buildSolution(dvB, new DecisionVariable[0]);

		// The shell has a single objective, and its evaluator scores a Solution directly, without
		// running a search.
		ObjectiveEvaluator evaluator = shell.getOnlyObjective().getEvaluator();
		ObjectiveScore scoreA = evaluator.evaluate(solutionA);
		ObjectiveScore scoreB = evaluator.evaluate(solutionB);

		// Both hand-built assignments must be feasible before their scores are worth comparing.
		Assert.assertTrue("scoreA must be feasible", scoreA.isFeasible()); // show that the score is indeed feasible
		Assert.assertTrue("scoreB must be feasible", scoreB.isFeasible()); // show that the score is indeed feasible

		// Only the normalized value of the measure "sum of time slots - vessel loads" is compared,
		// not the full score.
		Double scoreAValue = getNormalizedValue(shell, "sum of time slots - vessel loads", scoreA);
		Double scoreBValue = getNormalizedValue(shell, "sum of time slots - vessel loads", scoreB);
		// dvB must come out strictly lower than dvA on this measure.
		Assert.assertTrue("scores should be different", scoreBValue < scoreAValue);

		// Now ensure that the solution is found:
		runSearch(shell);
		// The best solution is taken from this second search of the same shell.
		Solution bestSolution = runSearch(shell).getBestSolution();

		YardCraneResults yardCraneResults = (YardCraneResults) bestSolution.getResults();

		CraneAssignmentDv dv = (CraneAssignmentDv) bestSolution.getDecisionState().get(0);
		dv.getAssignments();
		// Crane 2 must stay idle and no move may use a slot above 3.
		Assert.assertEquals("crane[2] should not have any jobs", 0, yardCraneResults.getCraneMetrics(2).getAssignedJobCount());
		Assert.assertEquals("unexpected max assigned time slot", 3, yardCraneResults.getMaxAssignedTimeSlot());
		// Crane 0 empties the stack at 02B row 83 from the top: move 4 (tier 3), move 2 (tier 2),
		// move 0 (tier 1). It then does the carry move 7 in slot 3.
		Assert.assertTrue(dv.isAssigned(move[4].getIndex(), 0, 0));
		Assert.assertTrue(dv.isAssigned(move[2].getIndex(), 0, 1));
		Assert.assertTrue(dv.isAssigned(move[0].getIndex(), 0, 2));
		Assert.assertTrue(dv.isAssigned(move[7].getIndex(), 0, 3));
	}

	/**
	 * Gets one named measure's normalized value from a score. It finds the node in the setup's
	 * objective hierarchy, reads the raw score at the node's score index, and applies that node's
	 * normalized scaling. The cast requires the shell's problem setup to be a
	 * YardCraneProblemSetup.
	 */
	private double getNormalizedValue(RiseTestShell inShell, String inMeasureName, ObjectiveScore inScore) {
		ObjectiveHierarchy.Node node = ((YardCraneProblemSetup) inShell.getProblemSetup()).getYardCraneObjective().getNode(inMeasureName);
		int scoreIndex = node.getScoreIndex();
		double rawScore = inScore.getScore(scoreIndex);
		Double normalizedValue = node.getNormalizedScaling().applyAsDouble(rawScore);
		return normalizedValue;
	}

	/**
	 * Builds the model for testMovePriorityScaling: three cranes in block 02E, four vessel loads,
	 * three yard shifts and one carry move, with rehandle precedences that force stacks to be
	 * emptied from the top.
	 */
	RtgModelBuilder createModelForArgo244090() {

		// The yard is kept in a local variable so crane rows and move coordinates can be resolved
		// through it directly.
		YardModel yard = YardModelFactory.cspvLaneSevenBlocks();

		RtgModelBuilder builder = new RtgModelBuilder(yard);
		// create 3 cranes on block 02E
		builder.createCrane().coveringEntireLane().withLastKnownPosition(yard.row("02E", 176));

		// The three cranes stand at 02E rows 176, 171 and 165, so crane 2 is the one farthest down
		// the lane.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(yard.row("02E", 171));

		builder.createCrane().coveringEntireLane().withLastKnownPosition(yard.row("02E", 165));

		// Four vessel loads
		IRtgMove move0 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(yard.coordinate("02B", 83, 4, 1)).withEmt(builder.nowPlus(6, TimeUnit.MINUTES)).withTruckConfirmedAtRow().withTruckReadyForTransfer();
		// move1 is the only load with a truck in transit rather than confirmed at the row. Its EMT
		// is 15 minutes, the latest of the four.
		IRtgMove move1 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(yard.coordinate("02C", 99, 5, 2)).withEmt(builder.nowPlus(15, TimeUnit.MINUTES)).withTruckInTransit();

		// move2 has EMT now, the earliest, and sits at tier 2 above move0 at tier 1 in the same
		// stack.
		IRtgMove move2 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(yard.coordinate("02B", 83, 4, 2)).withEmt(builder.now()).withTruckConfirmedAtRow().withTruckReadyForTransfer();
		IRtgMove move3 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(yard.coordinate("02C", 99, 4, 2)).withEmt(builder.nowPlus(9, TimeUnit.MINUTES)).withTruckConfirmedAtRow().withTruckReadyForTransfer();

		// Three yard shifts
		IRtgMove move4 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
				.from(yard.coordinate("02B", 83, 4, 3));
		// The yard shifts sit at tier 3 on top of the loads: move4 above move2, move5 above move3,
		// move6 above move1.
		IRtgMove move5 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
				.from(yard.coordinate("02C", 99, 4, 3));
		IRtgMove move6 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
				.from(yard.coordinate("02C", 99, 5, 3));

		// one carry move (same block, same row, different bay)
		builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardShift)
				.from(yard.coordinate("02B", 83, 2, 3)).to(yard.coordinate("02B", 83, 6, 1));

		// set precedences
		builder.addPrecedence(move2, move0, "REHANDLE");
		// With the line above, this forms the chain move4, move2, move0 for stack 02B/83/4. The
		// next two lines free move1 and move3 in the same way.
		builder.addPrecedence(move4, move2, "REHANDLE");
		builder.addPrecedence(move6, move1, "REHANDLE");
		builder.addPrecedence(move5, move3, "REHANDLE");

		// The carry move, index 7, has no precedence, so the search may place it anywhere.
		return builder;
	}

	/**
	 * Three deliveries with arrived trucks at both ends of block A1: each crane should take the move at its own end
	 * first, and crane[1] should do the second move at row 10 right after its first one, without gaps.
	 */
	@Test
	public void testGapsInScheduleCausedByPreferredSequence() throws Exception {
		// Two cranes at the ends of A1 and three deliveries with trucks that arrived 10, 6 and 2
		// minutes ago. Four objective nodes are switched off. Each crane must start at its own end
		// and crane 1 must do both row-10 moves back to back.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane0 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
		// Crane 1 starts at row 10, where move0 and move2 start.
		IRtgCrane crane1 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));

		// Delivery at row 10 with the earliest truck arrival
		IRtgMove move0 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("T1", 10, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 10, 1, 1), builder.nowMinus(10, TimeUnit.MINUTES));

		// Delivery at row 1, next to crane[0]
		IRtgMove move1 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1), builder.nowMinus(6, TimeUnit.MINUTES));

		// Delivery at row 10 with the latest truck arrival
		IRtgMove move2 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
				.from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("T1", 10, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 10, 1, 1), builder.nowMinus(2, TimeUnit.MINUTES));

		// The moves are shuffled, so the assertions go through getIndex() on the moves and cranes.
		builder.shuffleMovesList();

		// Problem data is built from the shuffled builder before the objective, because the
		// objective takes that data.
		YardCraneProblemData data = createProblemData(builder);

		// Switch off the objectives that would otherwise dominate the schedule
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(data);
		// A weight of 0 removes a node's influence on the score.
		objective.getNode("service moves with a dispatched truck").setRelativeWeight(0);
		objective.getNode("terminal operations").setRelativeWeight(0);
		objective.getNode("first move ready").setRelativeWeight(0);
		objective.getNode("even work distribution").setRelativeWeight(0);

		// The objective is passed to the setup explicitly, unlike tests that use createTestShell's
		// default objective.
		RiseTestShell shell = new RiseTestShell(new YardCraneProblemSetup(data, objective));

		SearchResult result = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) result.getBestSolution().getDecisionState().get(0);
		// move0 and move2 go in crane 1's slots 0 and 1 with no gap, and move1 goes in crane 0's
		// slot 0.
		Assert.assertTrue(dv.isAssigned(move0.getIndex(), crane1.getIndex(), 0));
		Assert.assertTrue(dv.isAssigned(move1.getIndex(), crane0.getIndex(), 0));
		Assert.assertTrue(dv.isAssigned(move2.getIndex(), crane1.getIndex(), 1));
	}

	/**
	 * Based on ARGO-242107.
	 */
	@Test
	public void testEmtPreferredSequenceForArgo242107() throws Exception {
		// Three groups of vessel loads must follow EMT or precedence order, with group-specific
		// crane expectations, under a reweighted objective.
		RtgModelBuilder builder = createModelForArgo242107();
		// The array is taken before the shuffle, so move[i] matches the i-th move created in the
		// helper.
		IRtgMove[] move = builder.getMoves().toArray(new IRtgMove[0]);
		IRtgCrane[] crane = builder.getCranes().toArray(new IRtgCrane[0]);

		// Shuffle the iteration order so that the test doesn't depend on it
		builder.shuffleMovesList();

		// The problem data is built after shuffling
		YardCraneProblemData data = createProblemData(builder);

		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(data);
		// The nodes are grouped by the three parent nodes they are set under: terminal operations,
		// yard crane efficiency and horizontal transport efficiency.
		objective.getNode("terminal operations").setRelativeWeight(45);
		objective.getNode("follow preferred sequences").setRelativeWeight(40);
		objective.getNode("prioritize by move kind").setRelativeWeight(30);
		objective.getNode("urgent moves").setRelativeWeight(30);

		objective.getNode("yard crane efficiency").setRelativeWeight(45);
		objective.getNode("efficient crane movement").setRelativeWeight(50);
		objective.getNode("even work distribution").setRelativeWeight(30);
		objective.getNode("first move ready").setRelativeWeight(15);
		objective.getNode("spreader change").setRelativeWeight(5);

		objective.getNode("horizontal transport efficiency").setRelativeWeight(10);


		RiseTestShell shell = new RiseTestShell(new YardCraneProblemSetup(data, objective));
		SearchResult searchResult = runSearch(shell);
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);

		// ----------------------------------------------------------------------------------------------------------------------
		// The three vessel loads in block 02D row 163 should all go to crane[2]
		CraneAssignmentDv.Assignment a2 = dv.getAssignment(move[2].getIndex());

		// Moves 2, 3 and 6 all start at 02D row 163, with EMTs of 35, 38 and 41 minutes.
		CraneAssignmentDv.Assignment a3 = dv.getAssignment(move[3].getIndex());
		CraneAssignmentDv.Assignment a6 = dv.getAssignment(move[6].getIndex());

		// All three on crane 2
		Assert.assertEquals(2, a2.getAssignedCrane());

		// All three must be on crane 2, the crane that starts at 02F row 233.
		Assert.assertEquals(2, a3.getAssignedCrane());
		Assert.assertEquals(2, a6.getAssignedCrane());

		// The order of the three moves should be 2 -> 3 -> 6
		Assert.assertTrue(a2.getAssignedTimeSlot() <= a3.getAssignedTimeSlot());
		// On one crane the order 2, 3, 6 follows rising EMT, and move2 must also precede move3 by
		// the precedence set in the helper.
		Assert.assertTrue(a3.getAssignedTimeSlot() <= a6.getAssignedTimeSlot());

		// ----------------------------------------------------------------------------------------------------------------------
		// Moves 1, 7 and 13 should be done by crane[0] or crane[1] in this order.
		CraneAssignmentDv.Assignment a1 = dv.getAssignment(move[1].getIndex());
		// Moves 1, 7 and 13 all start in block 02C.
		CraneAssignmentDv.Assignment a7 = dv.getAssignment(move[7].getIndex());
		CraneAssignmentDv.Assignment a13 = dv.getAssignment(move[13].getIndex());

		// Any split between crane 0 and crane 1 is accepted. Crane 2 may not take any of them.
		Assert.assertTrue(a1.getAssignedCrane() == 0 || a1.getAssignedCrane() == 1);
		Assert.assertTrue(a7.getAssignedCrane() == 0 || a7.getAssignedCrane() == 1);
		Assert.assertTrue(a13.getAssignedCrane() == 0 || a13.getAssignedCrane() == 1);

		// The order is 1, 7, 13 even though move13's EMT (17 minutes) is earlier than move7's (20
		// minutes), because the helper requires move7 before move13. The <= lets moves on
		// different cranes share a slot.
		Assert.assertTrue(a1.getAssignedTimeSlot() <= a7.getAssignedTimeSlot());
		Assert.assertTrue(a7.getAssignedTimeSlot() <= a13.getAssignedTimeSlot());


		// ----------------------------------------------------------------------------------------------------------------------
		// Moves 11, 9 and 0 should be done in this order, with at least one of them on crane[1].
		CraneAssignmentDv.Assignment a11 = dv.getAssignment(move[11].getIndex());
		// Moves 11, 9 and 0 have EMTs of 9, 13 and 17 minutes, so the asserted order is plain EMT
		// order.
		CraneAssignmentDv.Assignment a9 = dv.getAssignment(move[9].getIndex());
		CraneAssignmentDv.Assignment a0 = dv.getAssignment(move[0].getIndex());

		// Only one of the three has to land on crane 1. The others may go to any crane.
		Assert.assertTrue("at least one job should be assigned to crane[1]", a11.getAssignedCrane() == 1
				|| a9.getAssignedCrane() == 1
				|| a0.getAssignedCrane() == 1);

		Assert.assertTrue(a11.getAssignedTimeSlot() <= a9.getAssignedTimeSlot());
		Assert.assertTrue(a9.getAssignedTimeSlot() <= a0.getAssignedTimeSlot());
	}

	/**
	 * Builds the model for testEmtPreferredSequenceForArgo242107: three cranes, sixteen vessel
	 * loads in blocks 02B to 02D, two yard shifts, and precedences that chain moves sharing a
	 * stack.
	 */
	RtgModelBuilder createModelForArgo242107() {

		YardModel yard = YardModelFactory.cspvLaneSevenBlocks();

		RtgModelBuilder builder = new RtgModelBuilder(yard);
		// The minimum safe crane distance is raised to 1400, the same value
		// testCraneDistributionThreeCranes uses.
		builder.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, 1400L);
		// The cranes are at 02A row 50, 02C row 126 and 02F row 233, indices 0 to 2.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("02A", 50));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("02C", 126));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("02F", 233));

		// Vessel loads across blocks 02B, 02C and 02D
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(17, TimeUnit.MINUTES)).from(builder.coordinate("02C", 104, 6, 3));
		// Move 0 (created above, no truck, EMT 17 minutes) and move 1 (EMT 8 minutes) are at the
		// same 02C row 104 stack, at tiers 3 and 1.
		IRtgMove move1 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(8, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02C", 104, 6, 1));

		// Moves 2 and 3 are at 02D/163/3, tiers 4 and 3. Move 6, created below, is in the same row
		// at third coordinate 1.
		IRtgMove move2 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(35, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02D", 163, 3, 4));
		IRtgMove move3 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(38, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02D", 163, 3, 3));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(17, TimeUnit.MINUTES)).from(builder.coordinate("02B", 82, 4, 3));
		// Moves 4 to 6 are created here in order. Move 5 has an EMT of 5 minutes, one of the
		// earliest in the model.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(5, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02C", 114, 6, 3));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(41, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02D", 163, 1, 3));

		// Move 7 (tier 2) and move 13 (tier 3) share the stack at 02C/97/6.
		IRtgMove move7 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(20, TimeUnit.MINUTES)).from(builder.coordinate("02C", 97, 6, 2));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(9, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02D", 132, 6, 1));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(13, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02C", 108, 1, 3));

		// Move 10 at 02C/106/6 tier 2 sits under yard shift move16, which starts at the same stack
		// at tier 3.
		IRtgMove move10 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(14, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02C", 106, 6, 2));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(9, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02C", 108, 6, 1));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(13, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02D", 127, 5, 1));

		// Move 13 is one of three moves without a truck (moves 0, 4 and 13) and shares its EMT of
		// 17 minutes with moves 0 and 4.
		IRtgMove move13 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(17, TimeUnit.MINUTES)).from(builder.coordinate("02C", 97, 6, 3));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(5, TimeUnit.MINUTES)).withTruckConfirmedAtRow().withTruckReadyForTransfer().from(builder.coordinate("02C", 106, 1, 3));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(5, TimeUnit.MINUTES)).withTruckInTransit().from(builder.coordinate("02B", 81, 5, 4));

		// a few yard shifts incorporated for realism
		IRtgMove move16 = builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardShift).from(builder.coordinate("02C", 106, 6, 3)).to(builder.coordinate("02C", 106, 2, 1));

		builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardShift).from(builder.coordinate("02A", 40, 3, 2)).to(builder.coordinate("02A", 40, 5, 1));

		// set precedences
		builder.addPrecedence(move10, move1, "STACKED_ON_TOP");
		// Move1 must wait for both move10 and move16.
		builder.addPrecedence(move16, move1, "STACKED_ON_TOP");

		// Move2 before move3, so the tier-4 box leaves before the tier-3 box.
		builder.addPrecedence(move2, move3, "STACKED_ON_TOP");

		// Move7 must come before move13, which inverts their EMT order (20 minutes against 17).
		builder.addPrecedence(move7, move13, "STACKED_ON_TOP");

		// This completes the chain move10, move16, move1. Move10 before move1 is also listed
		// directly above.
		builder.addPrecedence(move10, move16, "STACKED_ON_TOP");
		return builder;
	}

	/**
	 * Two cranes, with four twin pairs of vessel loads in blocks 02A and 02C. With a heavy weight
	 * against changing blocks, crane 0 must do all six 02A moves in a fixed order without leaving
	 * the block.
	 */
	@Test
	public void testPreventLongDrive244086() throws Exception {
		// The array is taken before the shuffle, so move[i] is the i-th move created in
		// createModelForArgo244086.
		RtgModelBuilder builder = createModelForArgo244086();
		IRtgMove[] move = builder.getMoves().toArray(new IRtgMove[0]);
		IRtgCrane[] crane = builder.getCranes().toArray(new IRtgCrane[0]);

		// Shuffle the iteration order so that the test doesn't depend on it
		builder.shuffleMovesList();

		// The problem data is built after shuffling
		YardCraneProblemData data = createProblemData(builder);

		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(data);
		objective.getNode("terminal operations").setRelativeWeight(45);
		objective.getNode("follow preferred sequences").setRelativeWeight(40);
		objective.getNode("prioritize by move kind").setRelativeWeight(30);
		objective.getNode("urgent moves").setRelativeWeight(30);

		objective.getNode("yard crane efficiency").setRelativeWeight(45);
		objective.getNode("efficient crane movement").setRelativeWeight(50);
		// A weight of 100 is the largest set here, so switching blocks costs more than any other
		// measure named in this test.
		objective.getNode("avoid changing blocks").setRelativeWeight(100);
		objective.getNode("even work distribution").setRelativeWeight(10);
		objective.getNode("first move ready").setRelativeWeight(5);
		objective.getNode("spreader change").setRelativeWeight(5);

		objective.getNode("horizontal transport efficiency").setRelativeWeight(10);


		RiseTestShell shell = new RiseTestShell(new YardCraneProblemSetup(data, objective));
		SearchResult searchResult = runSearch(shell);

		// ----------------------------------------------------------------------------------------------------------------------
		// All moves in block 02A are done by crane[0] without leaving the block.
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// The expected order for crane 0 is move2, move3 (EMT 2 minutes ago), then move4, move5
		// (EMT in 2 minutes), then move7, move6 (EMT in 6 minutes). Within each pair the
		// precedence decides. The 02C pair, moves 0 and 1, is not checked.
		Assert.assertTrue(dv.isAssigned(move[2].getIndex(), 0, 0));
		Assert.assertTrue(dv.isAssigned(move[3].getIndex(), 0, 1));
		Assert.assertTrue(dv.isAssigned(move[4].getIndex(), 0, 2));
		Assert.assertTrue(dv.isAssigned(move[5].getIndex(), 0, 3));

		Assert.assertTrue(dv.isAssigned(move[7].getIndex(), 0, 4));
		Assert.assertTrue(dv.isAssigned(move[6].getIndex(), 0, 5));
	}

	/**
	 * Builds the model for testPreventLongDrive244086: cranes at 02A row 27 and 02D row 131, one
	 * twin vessel load pair in 02C, and three pairs in 02A, each with a top-before-bottom
	 * precedence.
	 */
	RtgModelBuilder createModelForArgo244086() {

		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());
		// create 2 cranes
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("02A", 27, 4));

		// This is crane 1, parked in block 02D, nearer to the 02C pair than crane 0 is.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("02D", 131, 4));

		// A twin vessel load in block 02C
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(6, TimeUnit.MINUTES)).from(builder.coordinate("02C", 103, 5, 2)).withTruckConfirmedAtRow();
		// createTwinCarryWithPrevious creates the twin partner of the move created just before it
		// and gets its own EMT here. Call order therefore pairs moves 0/1, 2/3, 4/5 and 6/7.
		builder.createTwinCarryWithPrevious().withEmt(builder.nowPlus(6, TimeUnit.MINUTES)).from(builder.coordinate("02C", 103, 5, 1));

		// Three twin vessel loads in block 02A
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowMinus(2, TimeUnit.MINUTES)).from(builder.coordinate("02A", 32, 4, 2)).withTruckConfirmedAtRow();
		// Moves 2 and 3 have an EMT 2 minutes in the past, the earliest in the model.
		builder.createTwinCarryWithPrevious().withEmt(builder.nowMinus(2, TimeUnit.MINUTES)).from(builder.coordinate("02A", 32, 4, 1));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(2, TimeUnit.MINUTES)).from(builder.coordinate("02A", 38, 4, 2)).withTruckConfirmedAtRow();
		builder.createTwinCarryWithPrevious().withEmt(builder.nowPlus(2, TimeUnit.MINUTES)).from(builder.coordinate("02A", 38, 4, 1));

		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(6, TimeUnit.MINUTES)).from(builder.coordinate("02A", 32, 3, 1)).withTruckConfirmedAtRow();
		// In this pair the partner, move7, is the tier-2 box and move6 is tier 1, the reverse of
		// the other pairs.
		builder.createTwinCarryWithPrevious().withEmt(builder.nowPlus(6, TimeUnit.MINUTES)).from(builder.coordinate("02A", 32, 3, 2));

		// the upper container of each twin pair must be moved first
		builder.addPrecedence(builder.move(0), builder.move(1), "STACKED_ON_TOP");
		builder.addPrecedence(builder.move(2), builder.move(3), "STACKED_ON_TOP");
		builder.addPrecedence(builder.move(4), builder.move(5), "STACKED_ON_TOP");
		// The reversed arguments put move7 first, so in every pair the tier-2 box precedes the
		// tier-1 box.
		builder.addPrecedence(builder.move(7), builder.move(6), "STACKED_ON_TOP");

		// every truck is ready for transfer
		builder.getMoves().forEach(m -> m.setTruckReadyForTransfer(true));

		// Every truck is marked ready only after all moves exist, so the twin partners get the
		// flag as well.
		return builder;
	}

	/**
	 * In block A, crane 1 sits near row 23, where three vessel loads wait, and a relocate starts
	 * at its own row. With only movement-related nodes weighted, crane 1 must do all four moves in
	 * creation order.
	 */
	@Test
	public void testArgo246359() throws Exception {
		// The model is built by createModelForArgo246359, which both tests in this pair share.
		RtgModelBuilder builder = createModelForArgo246359();
		IRtgMove[] move = builder.getMoves().toArray(new IRtgMove[0]);
		IRtgCrane[] crane = builder.getCranes().toArray(new IRtgCrane[0]);

		// Shuffle the iteration order so that the test doesn't depend on it
		builder.shuffleMovesList();

		// The problem data is built after shuffling
		YardCraneProblemData data = createProblemData(builder);

		// Only the intrastack move is ready to execute.
		Assert.assertFalse(move[0].isReadyToExecute());
		// Readiness is checked after createProblemData, and only move3, the intrastack relocate,
		// is expected to be ready.
		Assert.assertFalse(move[1].isReadyToExecute());
		Assert.assertFalse(move[2].isReadyToExecute());
		Assert.assertTrue(move[3].isReadyToExecute());

		// Only efficient crane movement, work distribution, first move ready and spreader change are tuned.
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(data);
		// Only these four nodes get weights here. The rest keep the weights
		// YardCraneBalancedObjective gives them.
		objective.getNode("efficient crane movement").setRelativeWeight(80);
		objective.getNode("even work distribution").setRelativeWeight(40);
		objective.getNode("first move ready").setRelativeWeight(10);
		objective.getNode("spreader change").setRelativeWeight(10);

		RiseTestShell shell = new RiseTestShell(new YardCraneProblemSetup(data, objective));
		SearchResult searchResult = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);

		// Crane 1 at row 25 is 2 rows from row 23, while crane 0 at row 9 is 14 rows away. It is
		// expected to take moves 0, 1, 2 and then the relocate in slots 0 to 3.
		Assert.assertTrue(dv.isAssigned(move[0].getIndex(), crane[1].getIndex(), 0));
		Assert.assertTrue(dv.isAssigned(move[1].getIndex(), crane[1].getIndex(), 1));
		Assert.assertTrue(dv.isAssigned(move[2].getIndex(), crane[1].getIndex(), 2));
		Assert.assertTrue(dv.isAssigned(move[3].getIndex(), crane[1].getIndex(), 3));
	}

	/**
	 * Same model, but move1's truck has arrived and is ready. Under the default objective move1
	 * moves to the front. Under the tuned objective of the previous test the original order
	 * returns.
	 */
	@Test
	public void testArgo246359_oneTruckArrived() throws Exception {
		RtgModelBuilder builder = createModelForArgo246359();
		IRtgMove[] move = builder.getMoves().toArray(new IRtgMove[0]);
		IRtgCrane[] crane = builder.getCranes().toArray(new IRtgCrane[0]);

		// move1 is ready to execute and its truck has arrived
		builder.move(1).setReadyToExecute(true);

		// Setting the TP arrival time to now, together with the ready flags, marks move1's truck
		// as present.
		builder.move(1).setTruckTpArrivalTime(builder.now());
		builder.move(1).setTruckReadyForTransfer(true);


		// Shuffle the iteration order so that the test doesn't depend on it
		builder.shuffleMovesList();

		// createTestShell builds the problem with its default objective, unlike the tuned run
		// further down.
		RiseTestShell shell = createTestShell(builder);

		SearchResult searchResult = runSearch(shell);
		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// With the default objective crane 1 starts with move1 and then does move0, move2 and the
		// relocate.
		Assert.assertTrue(dv.isAssigned(move[1].getIndex(), crane[1].getIndex(), 0));
		Assert.assertTrue(dv.isAssigned(move[0].getIndex(), crane[1].getIndex(), 1));
		Assert.assertTrue(dv.isAssigned(move[2].getIndex(), crane[1].getIndex(), 2));
		Assert.assertTrue(dv.isAssigned(move[3].getIndex(), crane[1].getIndex(), 3));

		// Rebuild the problem with a tuned objective
		YardCraneProblemData data = createProblemData(builder);


		// The problem data is rebuilt from the same builder, so this run sees move1's changed
		// truck state as well.
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(data);
		objective.getNode("efficient crane movement").setRelativeWeight(80);
		objective.getNode("even work distribution").setRelativeWeight(40);
		objective.getNode("first move ready").setRelativeWeight(10);
		objective.getNode("spreader change").setRelativeWeight(10);

		RiseTestShell riseTestShell1 = new RiseTestShell(new YardCraneProblemSetup(data, objective));
		SearchResult searchResult1 = runSearch(riseTestShell1);

		CraneAssignmentDv dv1 = (CraneAssignmentDv) searchResult1.getBestSolution().getDecisionState().get(0);

		// With the tuned weights the order returns to move0, move1, move2, move3, despite move1's
		// arrived truck.
		Assert.assertTrue(dv1.isAssigned(move[0].getIndex(), crane[1].getIndex(), 0));
		Assert.assertTrue(dv1.isAssigned(move[1].getIndex(), crane[1].getIndex(), 1));
		Assert.assertTrue(dv1.isAssigned(move[2].getIndex(), crane[1].getIndex(), 2));
		Assert.assertTrue(dv1.isAssigned(move[3].getIndex(), crane[1].getIndex(), 3));
	}

	/**
	 * Builds the model for the testArgo246359 tests: two cranes in block A of
	 * YardModelFactory.kbvBlockA(), three vessel loads at row 23 and one relocate, with the tier-3
	 * load before the tier-2 load in the same stack.
	 */
	RtgModelBuilder createModelForArgo246359() {
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.kbvBlockA());
		// create 2 cranes
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A", 9, 1));

		// Crane 1 starts at row 25, two rows from the loads and at the relocate's source row.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A", 25, 1));

		// Three vessel loads at row 23, one with a dispatched truck and two with trucks in the transfer zone
		IRtgMove move0 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A", 23, 2, 3)).to(builder.coordinate("TZA", 23, 1, 1)).withTruckInTransit()
				.withEmt(builder.nowPlus(3, TimeUnit.MINUTES));

		// Move1 and move2 have trucks waiting in the TZA transfer block, while move0's truck is
		// still in transit.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A", 23, 1, 2)).to(builder.coordinate("TZA", 23, 1, 1)).withTruckInTz(builder.block("TZA"))
				.withEmt(builder.nowPlus(5, TimeUnit.MINUTES));
		// Move2 (tier 2) lies under move0 (tier 3) at A/23/2.
		IRtgMove move2 = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A", 23, 2, 2)).to(builder.coordinate("TZA", 23, 1, 1)).withTruckInTz(builder.block("TZA"))
				.withEmt(builder.nowPlus(8, TimeUnit.MINUTES));

		// A relocate from row 25 to row 19
		builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardMove).from(builder.coordinate("A", 25, 5, 2)).to(builder.coordinate("A", 19, 2, 1));

		// Move0 must come before move2 because move0's box sits on top.
		builder.addPrecedence(move0, move2, "STACKED_ON_TOP");

		return builder;
	}

	/**
	 * Two cranes four rows apart in block A, reefer moves, and a current move on crane 1. Three
	 * runs (tuned weights, no work-distribution weight, and a larger safe distance with defaults)
	 * each check one outcome.
	 */
	@Test
	public void testAvoidCraneConflictsForArgo247228() throws Exception {
		RtgModelBuilder builder = createModelForArgo247228();
		IRtgMove[] move = builder.getMoves().toArray(new IRtgMove[0]);
		IRtgCrane[] crane = builder.getCranes().toArray(new IRtgCrane[0]);

		// Shuffle the iteration order so that the test doesn't depend on it
		builder.shuffleMovesList();


		// First objective set
		YardCraneProblemData data  = createProblemData(builder);

		// The first objective set weights in-block unladen drives at 100, the highest weight in
		// this set.
		YardCraneBalancedObjective objective = new YardCraneBalancedObjective(data);
		objective.getNode("terminal operations").setRelativeWeight(30);
		objective.getNode("yard crane efficiency").setRelativeWeight(60);
		objective.getNode("efficient crane movement").setRelativeWeight(80);
		objective.getNode("reduce unladen drives within the block").setRelativeWeight(100);
		objective.getNode("even work distribution").setRelativeWeight(40);
		objective.getNode("first move ready").setRelativeWeight(10);
		objective.getNode("spreader change").setRelativeWeight(10);
		objective.getNode("horizontal transport efficiency").setRelativeWeight(10);

		RiseTestShell riseTestShell = new RiseTestShell(new YardCraneProblemSetup(data, objective));
		SearchResult searchResult = runSearch(riseTestShell);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);

		// Move 2, the receival into row 27, must be crane 0's third job, in slot 2.
		Assert.assertTrue(dv.isAssigned(move[2].getIndex(), 0, 2)); // this is really picky!


		// Second objective set: no work distribution, so crane[1] should take more of the work.
		YardCraneProblemData data1 = createProblemData(builder);

		// A second problem is built from the same builder with different weights.
		YardCraneBalancedObjective objective1 = new YardCraneBalancedObjective(data1);

		objective1.getNode("terminal operations").setRelativeWeight(30);
		objective1.getNode("yard crane efficiency").setRelativeWeight(100);
		objective1.getNode("efficient crane movement").setRelativeWeight(80);
		objective1.getNode("reduce unladen drives within the block").setRelativeWeight(100);
		// Work distribution is switched off and crane efficiency goes up to 100, so nothing pushes
		// the work toward an even split.
		objective1.getNode("even work distribution").setRelativeWeight(0);
		objective1.getNode("first move ready").setRelativeWeight(10);
		objective1.getNode("spreader change").setRelativeWeight(10);
		objective1.getNode("horizontal transport efficiency").setRelativeWeight(10);

		RiseTestShell riseTestShell1 = new RiseTestShell(new YardCraneProblemSetup(data1, objective1));
		SearchResult searchResult1 = runSearch(riseTestShell1);

		YardCraneResults results = (YardCraneResults) searchResult1.getBestSolution().getResults();
		// Crane 1 must end up with 4 assigned jobs.
		Assert.assertEquals("more work should be assigned to crane[1]", 4, results.getCraneMetrics(1).getAssignedJobCount());

		// With a greatly increased minimum safe crane distance and the default objective, move[2] should still land
		// on crane[0] in time slot 2.
		builder.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, 3800L);
		// The distance is set after the first two problem data objects were created from the
		// builder. This default-objective shell is built after the change.
		RiseTestShell riseTestShell2 = createTestShell(builder);
		SearchResult searchResult2 = runSearch(riseTestShell2);

		CraneAssignmentDv dv1 = (CraneAssignmentDv) searchResult2.getBestSolution().getDecisionState().get(0);

		// The same picky check as the first run: move 2 in crane 0's slot 2.
		Assert.assertTrue(dv1.isAssigned(move[2].getIndex(), 0, 2)); // this is really picky!

	}

	/**
	 * Builds the model for testAvoidCraneConflictsForArgo247228: cranes at A rows 13 and 17 of
	 * YardModelFactory.kbvBlockA(), two outbound moves with trucks in TZA, two receivals with
	 * ready trucks, and crane 1's current move.
	 */
	RtgModelBuilder createModelForArgo247228() {
		// A model with two outbound moves, two receivals and a current move for crane[1]
		RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.kbvBlockA());
		// Crane 0 at row 13 and crane 1 at row 17 are only four rows apart, which is why the safe
		// distance matters here.
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("A", 13));
		builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("A", 17));

		// build service moves all around
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withEmt(builder.nowPlus(10, TimeUnit.MINUTES)).withTruckInTz(builder.block("TZA")).from(builder.coordinate("A", 15, 7, 5)).to(builder.coordinate("TZA", 15, 1, 1));
		// Move 1 starts at row 39, far from both cranes.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardMove).withTruckInTz(builder.block("TZA")).from(builder.coordinate("A", 39, 7, 5)).to(builder.coordinate("TZA", 39, 1, 1));

		// Move 2 is a receival from TZA row 27 into A row 27, the move the test pins to crane 0.
		builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).withTruckArrivedAt(builder.coordinate("TZA", 27, 1, 1))
				.withTruckReadyForTransfer()
				.from(builder.coordinate("TZA", 27, 1, 1)).to(builder.coordinate("A", 27, 2, 2));

		// Move 3 is a receival into A row 31 at tier 4.
		builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).withTruckArrivedAt(builder.coordinate("TZA", 31, 1, 1))
				.withTruckReadyForTransfer()
				.from(builder.coordinate("TZA", 31, 1, 1)).to(builder.coordinate("A", 31, 2, 4));

		// current move for crane[1]
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardMove).from(builder.coordinate("A", 17, 6, 1)).to(builder.coordinate("TZA", 17, 1, 1)).asCurrentMoveForCrane(builder.crane(1));

		// All moves are reefer
		builder.getMoves().forEach(m -> m.putValue(IRtgMove.IS_REEFER, Boolean.TRUE));

		// The distance of 1900 set here is later replaced with 3800 by the test itself.
		builder.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, 1900L);

		return builder;
	}

	/**
	 * One crane and two vessel loads, each under a rehandle. Each rehandle must come right before
	 * its own load, with the loads in EMT order.
	 */
	@Test
	public void testOrderOfRehandlesWithPreferredSequence() throws Exception {

		RtgModelBuilder rmb = RtgModelFactory.newBuilderForLaneA();

		//create one crane
		rmb.createCrane().coveringEntireLane().withLastKnownPosition(rmb.stack("A1", 1, 1));

		// Two vessel loads that each have a rehandle on top. Both loads are ready to execute and have an arrived truck.
		IRtgMove rehandleA = rmb.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardMove).from(rmb.coordinate("A1", 1, 1, 2)).to(rmb.coordinate("A1", 1, 2, 1));
		// LoadA at tier 1 is under rehandleA at tier 2 in A1/1/1. It has EMT now, is ready to
		// execute and has an arrived truck.
		IRtgMove loadA = rmb.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(rmb.coordinate("A1", 1, 1, 1)).to(rmb.coordinate("T1", 1, 1, 1)).withEmt(rmb.now()).withReadyToExecute(true)
		                    .withTruckArrivedAt(rmb.coordinate("T1", 1, 1, 1));

		// The second pair sits at A1/1/3. LoadB's EMT is 2 minutes later than loadA's.
		IRtgMove rehandleB = rmb.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardMove).from(rmb.coordinate("A1", 1, 3, 2)).to(rmb.coordinate("A1", 1, 4, 1));
		IRtgMove loadB = rmb.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(rmb.coordinate("A1", 1, 3, 1)).to(rmb.coordinate("T1", 1, 1, 1)).withEmt(rmb.nowPlus(2, TimeUnit.MINUTES))
		                    .withReadyToExecute(true).withTruckArrivedAt(rmb.coordinate("T1", 1, 1, 1));

		// Each rehandle precedes only its own load. No constraint orders the two pairs, so EMT
		// alone puts pair A before pair B.
		rmb.addPrecedence(rehandleA, loadA);
		rmb.addPrecedence(rehandleB, loadB);


		rmb.shuffleMovesList();

		RiseTestShell shell = createTestShell(rmb);

		SearchResult searchResult = runSearch(shell);

		CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get(0);
		// The expected slots interleave the moves: rehandleA, loadA, rehandleB, loadB. Both
		// rehandles first would fail.
		Assert.assertEquals(0, dv.getAssignment(rehandleA.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals(1, dv.getAssignment(loadA.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals(2, dv.getAssignment(rehandleB.getIndex()).getAssignedTimeSlot());
		Assert.assertEquals(3, dv.getAssignment(loadB.getIndex()).getAssignedTimeSlot());
	}
}
